/*
 * Narrows each spectral peak found by the inherited phase-locked vocoder while leaving bin
 * frequencies unchanged. For each peak region given by bounds, a bin takes the interpolated power
 * of a point farther from the peak, at a distance scaled by 1/shrink. The region is then rescaled
 * so its total power matches the input. setup must run before preSynthesize, because it reads
 * shrink and sizes the buffer that is returned as the result.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.tone;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PhaseLockedVocoder;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;

public class SpectralDepriever extends PhaseLockedVocoder {

	public InDouble						inShrink	= new InDouble("shrink",
			"Ratio between shrunk and original spectral peak widths",
			1.0, 0.0, 1.0);
	
	/**
	 * Read only when the input port reports a change. At 0, every bin except the peak gets an
	 * infinite target position, so its magnitude becomes zero.
	 */
	private double						shrink;
	private Cmplx[]					buffer;

	public SpectralDepriever() {
		super("audio.effect.spectrum.tone.spectral-depriever",
				"Narrows spectral peaks");
		inShrink.setSkillType(SkillType.SIMPLIFIED);
	}

	@Override
	protected void setup() {
		super.setup();
		if (inShrink.isModified()) {
			shrink = inShrink.read().doubleValue();
		}
		SpectrumData srcSpectrum = inSpectrum.peek();
		if (buffer == null
				|| buffer.length != srcSpectrum.nbBins) {
			buffer = Cmplx.newArray(srcSpectrum.nbBins);
		}
	}

	@Override
	protected double getModifiedFreq(int resultNum, double binFreq) {
		// Identity mapping, so this subclass does not shift pitch.
		return binFreq;
	}

	@Override
	protected Cmplx[] preSynthesize(Cmplx[] input, int nbPeaks, int[] bounds) {
		for (int i = 0; i < nbPeaks; ++i) {
			// Region i runs from bounds[i-1] to bounds[i]. The first region starts at bin 0, and
			// the last ends at the input length.
			int start = (i == 0) ? 0 : bounds[i - 1];
			int stop = (i == nbPeaks - 1) ? input.length : bounds[i];
			if (stop > start) {
				int peak = getPeakIndex(input, start, stop);
				float srcEnergy = 0.0f, dstEnergy = 0.0f;
				for (int j = start; j < stop; ++j) {
					// Example: with peak 10 and shrink 0.5, bin 8 looks 2/0.5 = 4 bins out, at
					// position 6, and takes the magnitude of bin 6, so the peak's shape is
					// squeezed to half its width.
					float targetMagPos = peak;
					if (j < peak) {
						targetMagPos -= (peak - j) / (float) shrink;
					} else if (j > peak) {
						targetMagPos += (j - peak) / (float) shrink;
					}
					float targetMag = 0.0f;
					if (!Float.isInfinite(targetMagPos)) {
						targetMag = getMagInterpolate(input, targetMagPos, start, stop);
					}
					float srcMag = input[j].powerMag();
					srcEnergy += srcMag;
					buffer[j].copyFrom(input[j]);
					if (srcMag > 0.0f) {
						// Scaling by a positive real factor keeps the bin's phase. Bins with zero
						// power are left at zero.
						buffer[j].mul((float) Math.sqrt(targetMag / srcMag));
					}
					dstEnergy += buffer[j].powerMag();
				}
				if (dstEnergy > 0.0f) {
					// Restores the region's original total power, so narrowing does not change its
					// loudness.
					float correction = (float) Math.sqrt(srcEnergy / dstEnergy);
					for (int j = start; j < stop; ++j) {
						buffer[j].mul(correction);
					}
				}
			}
		}
		return buffer;
	}
	
	/**
	 * Ties keep the earliest bin. An empty range never reaches this point, because the caller
	 * checks that stop > start.
	 */
	private int getPeakIndex(Cmplx[] input, int start, int stop) {
		float maxMag = Float.NEGATIVE_INFINITY;
		int peakIndex = start;
		for (int j = start; j < stop; ++j) {
			float mag = input[j].powerMag();
			if (mag > maxMag) {
				maxMag = mag;
				peakIndex = j;
			}
		}
		return peakIndex;
	}

	private float getMag(Cmplx[] input, int index, int start, int stop) {
		if (index < start || index >= stop) {
			return 0.0f;
		}
		return input[index].powerMag();
	}

	private float getMagInterpolate(Cmplx[] input, float index, int start, int stop) {
		int i1 = (int) Math.floor(index);
		// Linear interpolation between the two neighbouring bins. Positions outside [start, stop)
		// read as zero, so bins never borrow energy from a neighbouring peak.
		float w2 = index - i1;
		float mag1 = getMag(input, i1, start, stop);
		float mag2 = getMag(input, i1 + 1, start, stop);
		return mag1 + (mag2 - mag1) * w2;
	}
}
