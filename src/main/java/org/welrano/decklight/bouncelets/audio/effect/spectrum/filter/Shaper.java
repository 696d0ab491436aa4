/*
 * Reshapes an input spectrum so each bin's magnitude follows a given curve while its phase is
 * kept. Each cycle, setup refreshes a magnitude threshold and process then rewrites every bin of
 * every channel: bins quieter than the threshold become zero, and the others are rescaled to the
 * curve value. When the spectrum has more channels than the shape, the shape's channels are reused
 * cyclically.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.filter;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.GraphErrorType;
import org.welrano.decklight.bouncelets.audio.base.AudioMath;
import org.welrano.decklight.bouncelets.audio.base.FrequenciesData;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.ports.InFrequencies;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;
import org.welrano.utils.Severity;

public class Shaper extends Bouncelet {

	public InSpectrum inSpectrum = new InSpectrum("in", "Input audio spectrum");
	public InFrequencies inShape = new InFrequencies("shape", "Shape to apply");
	public InDouble inThreshold = new InDouble("threshold", "Threshold [dB]", -30.0, -100.0, 0.0);
	public OutSpectrum outSpectrum = new OutSpectrum("out", "Output audio spectrum");

	private double threshold;
	private int nbFrames;

	public Shaper() {
		super("audio.effect.spectrum.filter.shaper", "Apply a spectral shape to the given sound");
		super.setSkillType(SkillType.ADVANCED);
	}

	@Override
	public void cycle() {
		setup();
		process();
	}

	private void setup() {
		SpectrumData in = inSpectrum.peek();
		if (inThreshold.isModified() || in.getNbFrames() != nbFrames) {
			nbFrames = in.getNbFrames();
			// The threshold is recomputed when the dB input or the frame count changes, and is
			// divided by the current frame count. For example, a level of 0.5 over 512 frames gives
			// about 0.00098.
			threshold = AudioMath.dbToLevel(inThreshold.read()) / (float) in.getNbFrames();
		}
	}

	private void process() {
		SpectrumData inData = inSpectrum.read();
		boolean changes = outSpectrum.prepare(inData);
		SpectrumData outData = outSpectrum.get();
		FrequenciesData shape = inShape.read();
		// Size mismatches are reported only when prepare signals a change to the output, not on
		// every cycle. A bin-count mismatch is logged as an error and a channel-count mismatch
		// only as a warning, and processing continues in both cases.
		if (changes) {
			if (inData.nbBins != shape.nbBins) {
				super.log(GraphErrorType.IllegalArgument, Severity.Error, "Spectrum has not the same size ({0}) as shape ({1})",
						inData.nbBins, shape.nbBins);
			}
			if (inData.nbChannels != shape.nbChannels) {
				super.log(GraphErrorType.IllegalArgument, Severity.Warning,
						"Spectrum has not the same number of channels ({0}) as shape ({1})", inData.nbChannels,
						shape.nbChannels);
			}
		}
		for (int chan = 0; chan < inData.nbChannels; ++chan) {
			// The channel index wraps over the shape's channels, so a stereo spectrum with a mono
			// shape uses shape channel 0 for both channels.
			float[] curve = shape.data[chan % shape.nbChannels];
			Cmplx[] input = inData.data[chan];
			Cmplx[] output = outData.data[chan];
			assert input.length == curve.length;
			for (int i = 0; i < input.length; ++i) {
				float level = input[i].mag();
				if (level < threshold) {
					output[i].set(0.f, 0.f);
				} else {
					// Multiplying both parts by curve[i]/level keeps the phase and sets the
					// magnitude to curve[i]. For example, a bin of magnitude 4 with curve value 2
					// gets a correction of 0.5. Bins past the end of the curve are zeroed. The
					// division is reached only when level is at least the threshold.
					float correction = (i < curve.length ? curve[i] : 0.f) / level;
					output[i].set(input[i].re * correction, input[i].im * correction);
				}
			}
		}
	}
}
