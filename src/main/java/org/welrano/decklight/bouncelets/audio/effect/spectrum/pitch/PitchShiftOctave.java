/*
 * Raises pitch by an integer factor: each bin i moves to bin i times the ratio, keeping its
 * magnitude and multiplying its phase by the ratio, and the bins in between are cleared. When the
 * shape or input window changes, setup prepares the output spectrum to match the input, builds a
 * flat output window and, for multi-layer input, allocates per-audio-channel scratch arrays.
 * process then takes the multi-layer or single-layer path. In the multi-layer path the phase comes
 * from the sum over layers, so all layers of an audio channel share it; the single-layer path
 * squares the complex value when the ratio is 2.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch;

import java.util.Arrays;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InBoolean;
import org.welrano.decklight.ports.InInt;

/**
 * This bouncelet works by multiplying the original FFT frequencies.
 */
public class PitchShiftOctave extends Bouncelet {

	public InSpectrum inSpectrum = new InSpectrum("in", "Input audio spectrum");
	/**
	 * Integer ratio 2 to 8; setup copies it into the ratio field when it is modified.
	 */
	public InInt inRatio = new InInt("ratio", "Pitch Shift ratio", 2, 2, 8);
	/**
	 * Chooses magApprox and toCartesianApprox over the exact magnitude and conversion.
	 */
	public InBoolean inApprox = new InBoolean("approx", "Use fast approximations", true);

	public OutSpectrum outSpectrum = new OutSpectrum("out", "Output audio spectrum");

	// Dynamic variables
	private Cmplx[][] source;
	/**
	 * Target phases per audio channel, indexed by input bin; allocated only for multi-layer input.
	 */
	private float[][] outAngles;
	private int ratio;

	public PitchShiftOctave() {
		super("audio.effect.spectrum.pitch.pitchshift-octave", "Raise the pitch by one octave");
		super.setSkillType(SkillType.ADVANCED);
		inApprox.setSkillType(SkillType.NORMAL);
		inRatio.setSkillType(SkillType.EXPERT);
	}

	@Override
	public void cycle() {
		setup();
		process();
	}

	private void setup() {
		SpectrumData inData = inSpectrum.peek();
		boolean changes = outSpectrum.prepare(inData, null);
		changes |= inData.windowing.isWindowModified();
		SpectrumData outData = outSpectrum.get();
		if (changes) {
			// Full recompute
			float[] srcWindow = inData.windowing.getWindow();
			float[] dstWindow = new float[inData.getNbFrames()];
			float energy = 0;
			for (int i = 0; i < srcWindow.length; i++) {
				energy += srcWindow[i] * srcWindow[i];
			}
			// A flat window carrying the input window's energy, the square root of twice its mean
			// square: a Hann window's mean square of 3/8 gives sqrt(0.75), about 0.866.
			float value = (float) Math.sqrt(energy * 2 / srcWindow.length);
			Arrays.fill(dstWindow, value);
			outData.windowing = new WindowInfo(dstWindow, inData.windowing.getOverlapping());
			outData.windowing.setWindowModified(true);
			if (inData.nbLayers > 1) {
				source = Cmplx.newArray(inData.audioChannels(), inData.nbBins);
				// Half the bins suffice because the phase loop and the copy loops keep indices
				// below nbBins / 2.
				outAngles = new float[inData.audioChannels()][inData.nbBins / 2];
			} else {
				source = null;
				outAngles = null;
			}
		} else {
			outData.windowing.setWindowModified(false);
		}
		if (inRatio.isModified()) {
			ratio = inRatio.read().intValue();
		}
	}

	private void process() {
		SpectrumData inData = inSpectrum.read();
		SpectrumData outData = outSpectrum.get();
		boolean approx = inApprox.read();
		if (inData.nbLayers > 1) {
			processMultiLayers(inData, outData, approx);
		} else {
			processSingleLayer(inData, outData, approx);
		}
	}

	private void processMultiLayers(SpectrumData inData, SpectrumData outData, boolean approx) {
		// 1. Fill sum by layers
		inData.fillSumByLayer(source);

		// 2. Computes new phase
		for (int aChan = 0; aChan < inData.audioChannels(); aChan++) {
			float[] outAngles = (this.outAngles[aChan]);
			Cmplx[] source = this.source[aChan];
			for (int i = 1; i < source.length / 2; i++) {
				float inAngle = source[i].phi();
				float outAngle = ratio * inAngle;
				outAngles[i] = outAngle;
			}
		} // for: channel

		// 3. Use new computed phases
		for (int chan = 0; chan < inData.nbChannels; chan++) {
			// Channels come in runs of nbLayers per audio channel, so integer division finds the
			// summed source for this channel.
			int srcIndex = chan / inData.nbLayers;
			Cmplx[] input = inData.data[chan];
			Cmplx[] output = outData.data[chan];

			float[] chanOutAngles = outAngles[srcIndex];

			// Copy with octave in frequency domain
			if (approx) {
				// Indices stay in range: the last write is ratio * floor(length / ratio) - 1, at
				// most length - 1.
				for (int i = 1; i < input.length / ratio; i++) {
					float magnitude = input[i].magApprox();
					output[i * ratio].set(magnitude, chanOutAngles[i]);
					output[i * ratio].toCartesianApprox();
					for (int k = 1; k < ratio; k++) {
						output[i * ratio + k].clear();
					}
				}
			} else {
				for (int i = 1; i < input.length / ratio; i++) {
					float magnitude = input[i].mag();
					output[i * ratio].set(magnitude, chanOutAngles[i]);
					output[i * ratio].toCartesian();
					for (int k = 1; k < ratio; k++) {
						output[i * ratio + k].clear();
					}
				}
			}
			// DC is copied as is, and the top bin is cleared.
			output[0].set(input[0]);
			output[output.length - 1].clear();
		}

	}

	/**
	 * Single layer version
	 * 
	 * @param inData
	 * @param outData
	 * @param approx
	 */
	private void processSingleLayer(SpectrumData inData, SpectrumData outData, boolean approx) {
		// -- Copy with octave in frequency domain --
		for (int chan = 0; chan < inData.nbChannels; chan++) {
			Cmplx[] input = inData.data[chan];
			Cmplx[] output = outData.data[chan];

			// Execute operation
			if (approx) {
				if (ratio == 2) {
					for (int i = 1; i < input.length / 2; i++) {
						Cmplx in = input[i];
						Cmplx out = output[i * 2];
						// Squaring doubles the phase and squares the magnitude, and dividing by
						// the magnitude restores it: 3+4i squares to -7+24i, and dividing by 5
						// gives -1.4+4.8i, magnitude 5. A zero input stays zero without the
						// division.
						out.prod(in, in);
						float magnitude = in.magApprox();
						if (magnitude > 0) {
							out.mul(1 / magnitude);
						}
						output[i * 2 + 1].clear();
					}
				} else { // ratio versus 2
					for (int i = 1; i < input.length / ratio; i++) {
						Cmplx in = input[i];
						Cmplx out = output[i * ratio];
						float angle = in.phi() * ratio;
						float mag = in.magApprox();
						out.set(mag, angle);
						out.toCartesianApprox();
						for (int k = 1; k < ratio; k++) {
							output[i * ratio + k].clear();
						}
					}
				}
			} else { // precise versions
				// ratio versus 2
				if (ratio == 2) {
					for (int i = 1; i < input.length / 2; i++) {
						Cmplx in = input[i];
						Cmplx out = output[i * 2];
						out.prod(in, in);
						float magnitude = in.mag();
						if (magnitude > 0) {
							out.mul(1 / magnitude);
						}
						output[i * 2 + 1].clear();
					}
				} else { // ratio versus 2
					for (int i = 1; i < input.length / ratio; i++) {
						Cmplx in = input[i];
						Cmplx out = output[i * ratio];
						float angle = in.phi() * ratio;
						float mag = in.mag();
						out.set(mag, angle);
						out.toCartesian();
						for (int k = 1; k < ratio; k++) {
							output[i * ratio + k].clear();
						}
					}
				} // ratio versus 2
			} // precise versions
			// DC is copied as is, and the top bin is cleared.
			output[0].set(input[0]);
			output[output.length - 1].clear();
		}
	}

}
