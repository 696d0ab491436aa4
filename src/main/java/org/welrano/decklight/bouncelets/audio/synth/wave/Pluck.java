/*
 * Plays a periodic wave whose single cycle is a table of random values in [0,1). The table is
 * refilled with fresh values whenever the resolution port changes, before the inherited cycle
 * calls generate. Each sample linearly interpolates the table at the midpoint of the current and
 * next phase.
 */
package org.welrano.decklight.bouncelets.audio.synth.wave;

import java.util.Random;

import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.ports.InPowerOf2;
import org.welrano.decklight.bridge.SkillType;

public class Pluck extends PeriodicWave {

	public InPowerOf2 inResolution = new InPowerOf2(false, "resolution",
			"Sampling resolution", PowerOf2.p64);

	private float[] buffer;

	public Pluck() {
		super("audio.synth.wave.pluck", "Generate tone with random harmonics",
				"Pluck");
		inResolution.setSkillType(SkillType.ADVANCED);
	}

	@Override
	public void cycle() {
		if (inResolution.isModified()) {
			final Random rnd = new Random();
			buffer = new float[inResolution.read().intValue()];
			for (int i = 0; i < buffer.length; i++) {
				buffer[i] = rnd.nextFloat();
			}
		}
		super.cycle();

	}

	@Override
	protected double waveFunction(double prevAngle, double nextAngle) {
		return valueAt((prevAngle + nextAngle) / 2);
	}

	private double valueAt(double angle) {
		double index = angle * buffer.length;
		final int index0 = (int) Math.floor(index);
		final int index1 = index0 + 1;
		final double weight0 = index - index0;
		final double weight1 = 1 - weight0;
		// The modulo lets the last entry interpolate toward entry 0, closing the cycle. With 64
		// entries and angle 0.995, index is 63.68, giving 0.32 of entry 63 plus 0.68 of entry 0.
		return buffer[index0 % buffer.length] * (float) weight1 + buffer[index1 % buffer.length] * (float) weight0;
	}

}
