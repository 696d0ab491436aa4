package org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.test;

/**
 * Quadrature pair by a linear-phase FIR Hilbert transformer: the ideal response 2 / (pi k) at odd
 * offsets k, Blackman-windowed over 2 * HALF + 1 taps. out0 is the input and out90 its Hilbert
 * transform (a cosine in gives a sine), both delayed by HALF samples. Blocks of any length are
 * accepted; the history carries over between calls.
 */
public class HilbertFirEngine {

	private static final int HALF = 1023;

	/** taps[j] is the coefficient at offsets +(2j + 1) and, negated, -(2j + 1). */
	private static final float[] TAPS = new float[(HALF + 1) / 2];

	static {
		for (int j = 0; j < TAPS.length; j++) {
			int k = 2 * j + 1;
			double x = Math.PI * (k + HALF) / HALF;
			double window = 0.42 - 0.5 * Math.cos(x) + 0.08 * Math.cos(2 * x);
			TAPS[j] = (float) (2 / (Math.PI * k) * window);
		}
	}

	/** The last 2 * HALF input samples followed by the current block. */
	private float[] buffer = new float[2 * HALF];

	public static int getSampleLatency() {
		return HALF;
	}

	public void process(float[] in, float[] out0, float[] out90) {
		int n = in.length;
		if (buffer.length != 2 * HALF + n) {
			float[] grown = new float[2 * HALF + n];
			System.arraycopy(buffer, 0, grown, 0, 2 * HALF);
			buffer = grown;
		}
		System.arraycopy(in, 0, buffer, 2 * HALF, n);
		for (int i = 0; i < n; i++) {
			// Output i is centred on buffer[i + HALF], the input from HALF samples ago.
			int center = i + HALF;
			float sum = 0;
			for (int j = 0; j < TAPS.length; j++) {
				int k = 2 * j + 1;
				sum += TAPS[j] * (buffer[center - k] - buffer[center + k]);
			}
			out0[i] = buffer[center];
			out90[i] = sum;
		}
		System.arraycopy(buffer, n, buffer, 0, 2 * HALF);
	}
}
