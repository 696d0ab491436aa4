/*
 * Produces a train of single-sample pulses. A phase accumulator advances by frequency divided by
 * sample rate on each sample. Each time it crosses a whole cycle, a coin flip decides whether to
 * emit a pulse. Emitted pulses alternate in sign between +0.707 and -0.707, and all other samples
 * are zero.
 */
package org.welrano.decklight.bouncelets.audio.synth.wave;

import java.util.Random;

import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;

public class Pepper extends WaveGeneratorBouncelet {

	public InDouble inFrequency = new InDouble("frequency",
			"Tone frequency [Hz]", 440, 16, AudioConfig.MAX_FREQUENCY);
	private final Random rnd = new Random();
	private float value = 0.707f;
	private double angle = 0;

	public Pepper() {
		super("audio.synth.wave.pepper", "Generate randomly spaced pulses",
				"Pepper noise");
		inFrequency.setScaleType(ScaleType.LOG2);
		inFrequency.setSkillType(SkillType.SIMPLIFIED);
	}

	@Override
	public void generate(float[] samples, float sampleRate) {
		final double inc = inFrequency.read() / sampleRate;

		for (int i = 0; i < samples.length; i++) {
			angle += inc;
			float result = 0;
			// When the frequency exceeds the sample rate, several crossings fall into one sample;
			// the sign can then flip more than once, and only the last accepted value is output.
			while (angle >= 1) {
				if (rnd.nextBoolean()) {
					value = -value;
					result = value;
				}
				angle -= 1;
			}
			samples[i] = result;
		}
	}

}
