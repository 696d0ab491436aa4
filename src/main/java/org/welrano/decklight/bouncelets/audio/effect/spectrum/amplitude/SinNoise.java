/*
 * Splits an input spectrum into a sinusoid output and a noise output by marking bins that stand
 * out from their neighbourhood. setup sizes the work buffers, rebuilds the logarithmic band edges
 * when the bin count or band settings change, and sums the source per layer. process then ranks
 * bin powers inside each overlapping band, sets a gate at the chosen rank raised by the threshold,
 * and records louder bins in a bitmap. Each input bin is then copied whole to exactly one output.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.amplitude;

import java.util.Arrays;
import java.util.BitSet;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.AudioExtractSpectrumBouncelet;
import org.welrano.decklight.bouncelets.audio.base.AudioMath;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;
import org.welrano.decklight.ports.InInt;

public class SinNoise extends AudioExtractSpectrumBouncelet {

	public InSpectrum inAudio = new InSpectrum("in", "Input audio spectrum");
	public InInt inBands = new InInt("bands", "Number of bands", 10, 1, 50);
	public InInt inOverlap = new InInt("bandOverlap", "Bands overlapping", 2, 1, 5);
	public InDouble inRank = new InDouble("rank", "Gate rank", 0.5, 0.0, 1.0);
	public InDouble inThreshold = new InDouble("threshold", "Sinusoids threshold [dB]", 10.0, 0.0, 60.0);
	public InInt inMinSpan = new InInt("minspan", "Minimum bins for a band", 5, 1, 20);
	public InDouble inReject = new InDouble("reject", "Level of bins to ignore [dB]", -40.0, -100.0, -10.0);

	public InDouble inLower = new InDouble("lower", "Lower frequency below which everything is considered melody", 150.0, 16.0, AudioConfig.MAX_FREQUENCY);
	public InDouble inUpper = new InDouble("upper", "Upper frequency above which everything is considered noise", 8000.0, 16.0, AudioConfig.MAX_FREQUENCY);

	public OutSpectrum outMelody = new OutSpectrum("sin", "Sinusoids");
	public OutSpectrum outNoise = new OutSpectrum("noise", "Noise");

	// band boundaries
	private int[] bounds;
	/**
	 * Power of each bin of the summed source, refilled on every process call before any band is
	 * examined.
	 */
	private float[] levels;
	/**
	 * Scratch space that holds one band's kept levels for sorting; it is sized to the bin count
	 * because a band can never hold more bins than that.
	 */
	private float[] bandLevels;
	/**
	 * Bins routed to the sinusoid output; overlapping bands OR their decisions into it, so a bin
	 * marked by either band stays marked.
	 */
	private BitSet sinusMap;
	/**
	 * One summed spectrum per audio channel, shared by every layer of that channel.
	 */
	private Cmplx[][] source;
	private int nbLayers;

	public SinNoise() {
		super("audio.effect.spectrum.amplitude.sin-noise", "Split sinusoids and noise");
		super.setSkillType(SkillType.ADVANCED);

		inBands.setSkillType(SkillType.ADVANCED);
		inOverlap.setSkillType(SkillType.ADVANCED);
		inThreshold.setSkillType(SkillType.ADVANCED);
		inMinSpan.setSkillType(SkillType.ADVANCED);
		inLower.setScaleType(ScaleType.LOG2);
		inUpper.setScaleType(ScaleType.LOG2);
	}

	@Override
	protected OutSpectrum getOutput1() {
		return outNoise;
	}

	@Override
	protected OutSpectrum getOutput2() {
		return outMelody;
	}

	@Override
	protected void setup() {
		SpectrumData data = inAudio.peek();
		boolean changes = false;

		// Buffers are reallocated only when the bin count changes, and that change also forces the
		// band edges to be rebuilt.
		if (levels == null || levels.length != data.nbBins) {
			levels = new float[data.nbBins];
			bandLevels = new float[data.nbBins];
			sinusMap = new BitSet(data.nbBins);
			changes = true;
		}

		if (changes || inBands.isModified() || inOverlap.isModified() || inMinSpan.isModified()) {
			int nbBins = data.nbBins;
			int nbBands = inBands.read();
			int overlap = inOverlap.read();
			int minSpan = inMinSpan.read();

			// Overlap adds extra edges so that each band can stretch across several edge
			// intervals.
			int nbBounds = nbBands + overlap - 1;
			bounds = new int[nbBounds];
			int prevBin = 0;
			for (int i = 0; i < nbBounds; i++) {
				// Edges are spaced evenly on a log scale; with 513 bins, 10 bands and overlap 2
				// there are 11 edges, and the first one is round(513^(1/11)) = 2.
				int bin = (int) (Math.exp(Math.log(nbBins) * (i + 1) / (nbBounds)) + 0.5);
				// A band narrower than minSpan is widened, so the first edge above becomes 5 and
				// the next one 10. The last edge is clamped to nbBins.
				if (bin < prevBin + minSpan) {
					bin = prevBin + minSpan;
				}
				bounds[i] = Math.min(bin, nbBins);
				prevBin = bin;
			}
		}
		if (source == null || source.length != data.audioChannels() || source[0].length != data.nbBins || nbLayers != data.nbLayers) {
			source = Cmplx.newArray(data.audioChannels(), data.nbBins);
			nbLayers = data.nbLayers;
		}
		// Refills the summed spectra on every setup call, even when no reallocation happened.
		data.fillSumByLayer(source);
	}

	@Override
	public void process(int chan, Cmplx[] input, Cmplx[] outNoise, Cmplx[] outMelody) {
		// Channels are grouped by layer, so with 2 layers channel 3 reads summed row 1.
		Cmplx[] source = this.source[chan / nbLayers];

		int nbBands = inBands.read();
		int overlap = inOverlap.read();
		double rank = inRank.read();
		double sinThreshold = inThreshold.read();
		double rejectThreshold = inReject.read();
		int fftSize = (input.length - 1) * 2;
		// These convert frequencies to bin indices. With 513 bins, fftSize is 1024, so 150 Hz at a
		// 44100 Hz rate gives 150*1024/44100 + 0.5 = 3.98, which truncates to bin 3.
		int lowerBound = (int) (inLower.read() * fftSize / AudioConfig.getSampleRate() + .5);
		int upperBound = (int) (inUpper.read() * fftSize / AudioConfig.getSampleRate() + .5);

		sinusMap.clear();
		for (int i = 0; i < source.length; i++) {
			levels[i] = source[i].powerMag();
		}

		for (int band = 0; band < nbBands; band++) {
			// Band b spans from edge b-1 to edge b+overlap-1. With overlap 2, band 0 is [0,
			// bounds[1]) and band 1 is [bounds[0], bounds[2]), so neighbouring bands share one
			// interval.
			int lower = band == 0 ? 0 : bounds[band - 1];
			int upper = bounds[band + overlap - 1];
			float maxLevel = 0f;
			for (int i = lower; i < upper; i++) {
				if (levels[i] > maxLevel) {
					maxLevel = levels[i];
				}
			}

			// The reject dB value is negative, so this level is a fraction of the band peak. Bins
			// below it are left out of the ranking so that near-silent bins do not drag the gate
			// down.
			float rejectLevel = maxLevel * (float) AudioMath.dbToPowerLevel(rejectThreshold);
			int count = 0;
			for (int i = lower; i < upper; i++) {
				if (levels[i] >= rejectLevel) {
					bandLevels[count++] = levels[i];
				}
			}
			if (count == 0) continue;
			Arrays.sort(bandLevels, 0, count);
			// The pivot is rounded onto the sorted kept levels; with rank 0.5 and 9 kept bins,
			// index 4 is the median.
			int pivotIndex = (int) (rank * (count - 1) + 0.5);
			float pivotLevel = bandLevels[pivotIndex];
			pivotLevel *= AudioMath.dbToPowerLevel(sinThreshold);
			for (int i = lower; i < upper; i++) {
				// Below the lower bin every bin counts as sinusoid, and from the upper bin on no
				// bin is marked, so those bins always go to noise.
				if (i < lowerBound) {
					sinusMap.set(i);
				} else {
					if (i < upperBound) {
						if (levels[i] >= pivotLevel) {
							sinusMap.set(i);
						}
					}
				}
			}
		}
		// A marked bin is copied unchanged to the sinusoid output and cleared in the noise output;
		// every other bin goes the opposite way.
		for (int i = 0; i < input.length; i++) {
			if (sinusMap.get(i)) {
				outNoise[i].clear();
				outMelody[i].set(input[i]);
			} else {
				outNoise[i].set(input[i]);
				outMelody[i].clear();
			}
		}
	}
}
