package org.welrano.decklight.bouncelets.audio.effect.wave.filter;

/**
 * Real-time quadrature pair: two chains of four second-order all-pass sections (in z^-2), one of
 * them a sample late, whose phases differ by 90 degrees (within a degree) from about 0.0005 to
 * 0.49 of the sample rate, 20 Hz to 21.5 kHz at 44.1 kHz. Both outputs keep the input's magnitude; out2 is a quarter period
 * ahead of out1, so out1 is the Hilbert transform of out2 (a cosine in out2 comes with a sine in
 * out1). This is the order the DetuneEngine inputs expect. The network works in normalised
 * frequency, so its band follows the sample rate and the rate itself is not needed.
 */
public class HilbertEngine {

	private static final double[] COEFS1 = { 0.6923878, 0.9360654322959, 0.9882295226860, 0.9987488452737 };
	private static final double[] COEFS2 = { 0.4021921162426, 0.8561710882420, 0.9722909545651, 0.9952884791278 };

	/** Per section: x[n-1], x[n-2], y[n-1], y[n-2]. */
	private final double[][] state1 = new double[4][4], state2 = new double[4][4];

	private double delayed;

	public HilbertEngine(double sampleRate) {
	}

	public void process(float[] input, float[] out1, float[] out2) {
		for (int i = 0; i < input.length; i++) {
			double x = input[i];
			out1[i] = (float) delayed;
			delayed = allpass(COEFS1, state1, x);
			out2[i] = (float) allpass(COEFS2, state2, x);
		}
	}

	private static double allpass(double[] coefs, double[][] state, double x) {
		for (int k = 0; k < coefs.length; k++) {
			double[] s = state[k];
			double a = coefs[k] * coefs[k];
			double y = a * (x + s[3]) - s[1];
			s[1] = s[0];
			s[0] = x;
			s[3] = s[2];
			s[2] = y;
			x = y;
		}
		return x;
	}
}
