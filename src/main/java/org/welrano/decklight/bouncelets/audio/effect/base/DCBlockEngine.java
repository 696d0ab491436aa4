package org.welrano.decklight.bouncelets.audio.effect.base;

/**
 * One-pole DC blocker for one channel: y[n] = x[n] - x[n-1] + pole * y[n-1]. The previous input
 * and output carry over between calls; input and output may be the same array.
 */
public class DCBlockEngine {

	private final double pole;
	private double lastIn, lastOut;

	public DCBlockEngine(double pole) {
		this.pole = pole;
	}

	public void process(float[] input, float[] output) {
		for (int i = 0; i < input.length; i++) {
			double x = input[i];
			lastOut = x - lastIn + pole * lastOut;
			lastIn = x;
			output[i] = (float) lastOut;
		}
	}
}
