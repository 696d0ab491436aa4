/*
 * Multiplies audio by a sine of fixed frequency |shift|, scaled by √2. The phase in angle carries
 * over between apply calls.
 */
package org.welrano.decklight.bouncelets.audio.effect.wave.pitch;

import org.welrano.math.FastMath;

/**
 * Fixed-frequency amplitude modulator
 */
public class RingEngine {
	private static final double AVERAGE_GAIN = 2 / Math.PI;
	private static final float CORRECTION = (float) Math.sqrt(2);

	private static final double PHASE_OFFSET = Math.asin(AVERAGE_GAIN);

	private final double sampleRate;
	private double rate;
	private double angle = PHASE_OFFSET;

	public RingEngine(double sampleRate) {
		this.sampleRate = sampleRate;
	}

	public void setShift(double shift) {
		// This is radians per sample: 100 Hz at 48000 gives about 0.01309.
		rate = Math.abs(shift) * 2 * Math.PI / sampleRate;
		if (shift == 0)
			angle = PHASE_OFFSET;
	}

	public void apply(float[] buffer) {
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = buffer[i] * (float) FastMath.fastSin0(angle) * CORRECTION;
			angle += rate;
			if (angle > Math.PI) {
				angle -= 2 * Math.PI;
			}
		}
	}
}
