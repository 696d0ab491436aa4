/*
 * Turns each channel's shape upside down around its RMS level, so loud bins become quiet and quiet
 * bins loud. Every cycle refreshes the clamp limits if the threshold changed and sizes the output
 * like the input. It then computes each channel on its own.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.shape;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.AudioMath;
import org.welrano.decklight.bouncelets.audio.base.FrequenciesData;
import org.welrano.decklight.bouncelets.audio.ports.InFrequencies;
import org.welrano.decklight.bouncelets.audio.ports.OutFrequencies;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;

/**
 * Inverts a shape around its average level, for each channel
 */
public class ShapeInvert extends Bouncelet {

	public InFrequencies inFreqs = new InFrequencies("in1", "Source shape");

	public InDouble inThreshold = new InDouble("threshold", "Maximum correction [dB]", 40.0, 0.0, 96);

	public OutFrequencies outFreqs = new OutFrequencies("out", "Inverted shape");

	private float minRatio;

	private float maxRatio;

	public ShapeInvert() {
		super("audio.effect.spectrum.shape.shape-invert",
			"Inverts the shape");
		super.setSkillType(SkillType.ADVANCED);
	}

	@Override
	public void cycle() {
		setup();
		process();
	}

	private void setup() {
		if (inThreshold.isModified()) {
			double threshold = inThreshold.read();
			// The threshold in dB sets a symmetric clamp: maxRatio is the linear level and
			// minRatio is its reciprocal.
			maxRatio = (float)AudioMath.dbToLevel(threshold);
			minRatio = 1.0f / maxRatio;
		}
		FrequenciesData srcFreqs = inFreqs.peek();
		outFreqs.prepare(srcFreqs.nbChannels, srcFreqs.nbBins);
	}

	private void process() {
		FrequenciesData srcFreqs = inFreqs.read();
		FrequenciesData resFreqs = outFreqs.get();
		for(int chan=0; chan<srcFreqs.nbChannels; chan++) {
			float[] input = srcFreqs.data[chan];
			float[] output = resFreqs.data[chan];
			process(input, output);
		}
	}

	private void process(float[] input, float[] output) {
		float srcPEnergy = 0.0f;
		float outPEnergy = 0.0f;
		float avgEnergy = 0.0f;

		// compute average source shape level
		for(int i=0; i<input.length; i++) {
			avgEnergy += input[i]*input[i];
		}
		// Square root of the mean of the squares: for input [2,2,2,2] this
		// gives sqrt(16/4) = 2.
		avgEnergy = (float)Math.sqrt(avgEnergy / input.length);

		// invert component by component
		for(int i=0; i<output.length; i++) {
			float srcVal = input[i];
			srcPEnergy += srcVal*srcVal;
			float value;
			// A zero bin would divide by zero, so it is set to 0 here and then passes through the
			// same clamp as any other value.
			if (srcVal == 0.0f) {
				value = 0.0f;
			} else {
				value = avgEnergy / srcVal;
			}
			if (value < minRatio) {
				value = minRatio;
			} else if (value > maxRatio) {
				value = maxRatio;
			}
			output[i] = value;
			outPEnergy += value*value;
		}
		
		// reconstruct signal level
		float correction = (float)Math.sqrt(srcPEnergy / outPEnergy);
		// The correction rescales the output to the source energy. For input [1, 4] the RMS is
		// about 2.915, giving raw values 2.915 and 0.729. The energies 17 and 9.03 give a
		// correction of about 1.372, so the output becomes [4, 1]. The cap keeps the gain from
		// exceeding maxRatio when the output energy is tiny.
		if (correction > maxRatio) {
			correction = maxRatio;
		}
		for(int i=0; i<output.length; i++) {
			output[i] *= correction;
		}
	}

}
