package org.welrano.decklight.bouncelets.audio.effect.wave.pitch;

/**
 * Single-sideband frequency shifter for a quadrature pair (a, b) where a is the Hilbert transform
 * of b (a cosine in b comes with a sine in a, as HilbertEngine gives them in out1 and out2): out =
 * a cos(phi) + b sin(phi) with phi advancing by 2 pi shift / sampleRate per sample, so every
 * frequency moves up by shift Hz (down for a negative shift). The carrier phase persists across
 * calls, and blocks of any length can be processed.
 */
public class DetuneEngine {

	private final double sampleRate;

	/** Carrier cos(phi), sin(phi) and its per-sample rotation. */
	private double cos = 1, sin = 0, stepCos = 1, stepSin = 0;

	/**
	 * bufferSize and filterStrength mirror WeaverEngine's constructor; the quadrature inputs need no
	 * buffer and no wrap pre-filter, so they are not used.
	 */
	public DetuneEngine(double sampleRate, int bufferSize, int filterStrength) {
		this.sampleRate = sampleRate;
	}

	public void setShift(double shift) {
		double step = 2 * Math.PI * shift / sampleRate;
		stepCos = Math.cos(step);
		stepSin = Math.sin(step);
	}

	/**
	 * out may be the same array as a or b.
	 */
	public void process(float[] a, float[] b, float[] out) {
		run(a, b, out, false);
	}

	/**
	 * Adds the shifted signal to out instead of overwriting it.
	 */
	public void processAdd(float[] a, float[] b, float[] out) {
		run(a, b, out, true);
	}

	private void run(float[] a, float[] b, float[] out, boolean add) {
		double c = cos, s = sin;
		for (int i = 0; i < a.length; i++) {
			float value = (float) (a[i] * c + b[i] * s);
			out[i] = add ? out[i] + value : value;
			double t = c * stepCos - s * stepSin;
			s = s * stepCos + c * stepSin;
			c = t;
		}
		// The rotation is renormalised once per block so rounding cannot change its magnitude.
		double norm = 1 / Math.hypot(c, s);
		cos = c * norm;
		sin = s * norm;
	}
}
