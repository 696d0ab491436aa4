/*
 * Builds, per channel, a gain shape that would turn the source shape into the target shape, bin by
 * bin, as target divided by source. The output takes its channel and bin counts from the target.
 * Source channels are reused modulo their count, so a one-channel source is applied to every
 * target channel. Ratios are clamped by the threshold and then rescaled to carry the source's
 * energy.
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
 * Creates a morphing shape as the ratio of the target shape to the source shape
 */
public class ShapeMorph extends Bouncelet {

	public InFrequencies inFreqs1 = new InFrequencies("in1", "Source shape");

	public InFrequencies inFreqs2 = new InFrequencies("in2", "Target shape");

	public InDouble inThreshold = new InDouble("threshold", "Maximum correction [dB]", 40.0, 0.0, 96);

	public OutFrequencies outFreqs = new OutFrequencies("out", "Morphing shape");

	private float minRatio;

	private float maxRatio;

	public ShapeMorph() {
		super("audio.effect.spectrum.shape.shape-morph",
			"Create a morphing shape (shape2 / shape1)");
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
			maxRatio = (float)AudioMath.dbToLevel(threshold);
			minRatio = 1.0f / maxRatio;
		}
		FrequenciesData dstFreqs = inFreqs2.peek();
		outFreqs.prepare(dstFreqs.nbChannels, dstFreqs.nbBins);
	}

	private void process() {
		FrequenciesData srcFreqs = inFreqs1.read();
		FrequenciesData dstFreqs = inFreqs2.read();
		FrequenciesData resFreqs = outFreqs.get();
		for(int chan=0; chan<dstFreqs.nbChannels; chan++) {
			// With two target channels and one source channel, both chan 0 and chan 1 read source
			// channel 0.
			float[] srcInput = srcFreqs.data[chan%srcFreqs.nbChannels];
			float[] dstInput = dstFreqs.data[chan];
			float[] output = resFreqs.data[chan];
			process(srcInput, dstInput, output);
		}
	}

	/**
	 * Walks output.length bins, so src and dst must each hold at least that many entries.
	 */
	private void process(float[] src, float[] dst, float[] output) {
		float srcPEnergy = 0.0f;
		float outPEnergy = 0.0f;

		// compute ratio component per component
		for(int i=0; i<output.length; i++) {
			float srcVal = src[i];
			srcPEnergy += srcVal*srcVal;
			float value;
			if (srcVal == 0.0f) {
				value = 0.0f;
			} else {
				value = dst[i] / srcVal;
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
		// For source [2, 2] and target [4, 1] the ratios are 2 and 0.5. The energies 8 and 4.25
		// give a correction of about 1.372, so the output is about [2.744, 0.686].
		if (correction > maxRatio) {
			correction = maxRatio;
		}
		for(int i=0; i<output.length; i++) {
			output[i] *= correction;
		}
	}

}
