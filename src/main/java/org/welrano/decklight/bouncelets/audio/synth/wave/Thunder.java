/*
 * Produces a ±0.707 square-like signal whose segments have random lengths. Each time the phase
 * crosses a cycle, the sign flips on a coin flip, or is forced once the counter exceeds the max
 * port. Every flip draws a new frequency uniformly between the min and max ports, and that
 * frequency sets the phase step for the samples that follow.
 */
package org.welrano.decklight.bouncelets.audio.synth.wave;

import java.util.Random;

import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;
import org.welrano.decklight.ports.InInt;

public class Thunder extends WaveGeneratorBouncelet {

	public InDouble inFrequencyMin = new InDouble("frequency.min",
			"Tone frequency [Hz]", 160, 16, 1000);
	public InDouble inFrequencyMax = new InDouble("frequency.max",
			"Tone frequency [Hz]", 2500, 32, 10000);
	public InInt inMax = new InInt("max",
			"Lowest frequency divider", 4, 2, 16);
	private final Random rnd = new Random();
	private float value = 0.707f;
	private double inc = 1;
	/**
	 * With angle and inc both 1, every sample crosses a cycle until the first flip sets a real
	 * step, so random segments begin immediately.
	 */
	private double angle = 1;
	private int counter = 0;

	public Thunder() {
		super("audio.synth.wave.thunder",
				"Generate random thunder (barcode-like noise)",
				"Thunder noise");
		inFrequencyMin.setScaleType(ScaleType.LOG2);
		inFrequencyMax.setScaleType(ScaleType.LOG2);

		inFrequencyMin.setSkillType(SkillType.SIMPLIFIED);
		inFrequencyMax.setSkillType(SkillType.SIMPLIFIED);

	}

	@Override
	public void generate(float[] samples, float sampleRate) {
		for (int i = 0; i < samples.length; i++) {
			// The current value is written before the phase advances, so a flip shows up from the
			// next sample on.
			samples[i] = value;

			angle += inc;
			while (angle >= 1) {
				// counter is compared before it is incremented, so with max 4 the forced flip
				// comes on the sixth consecutive crossing without a flip.
				if (counter++ > inMax.read() || rnd.nextBoolean()) {
					value = -value;
					counter = 0;
					final double min = inFrequencyMin.read();
					final double max = inFrequencyMax.read();
					final double freq = min + (rnd.nextDouble() * (max - min));
					inc = freq / sampleRate;
				}

				angle -= 1;
			}

		}

	}

}
