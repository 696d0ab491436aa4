package org.welrano.common.dsp;

import java.util.Arrays;

import org.welrano.common.math.Cmplx;

/**
 * Generalised-cosine windows w[i] = sum_j (-1)^j c[j] cos(2πji/N) in periodic form, their
 * frequency-domain application, and the gains and inverse windows used by overlap-add.
 */
public final class Windows {
	/** Hann, peak 1. */
	public static final float[] HannCoefs = { 0.5f, 0.5f };
	/** Five-term flat top, peak 1. */
	public static final float[] FlatTopCoefs = { 0.21557895f, 0.41663158f, 0.27726316f, 0.08357895f,
			0.00694737f };

	private Windows() {
	}

	public static void fillWindow(float[] w, int length, float[] coefs) {
		fillWindow(w, 0, length, coefs);
	}

	private static void fillWindow(float[] w, int offset, int length, float[] coefs) {
		for (int i = 0; i < length; i++) {
			double sum = 0;
			for (int j = 0; j < coefs.length; j++) {
				sum += ((j & 1) == 0 ? 1 : -1) * coefs[j] * Math.cos(2 * Math.PI * j * i / length);
			}
			w[offset + i] = (float) sum;
		}
	}

	public static void fillShrunkWindow(float[] w, float[] coefs, float shrink) {
		fillShrunkWindow(w, coefs, shrink, false);
	}

	/**
	 * Window of w.length / shrink samples centred in w, zero elsewhere; shrink 1 fills all of w.
	 * With energyCorrection the window is scaled by sqrt(w.length / cell), giving it the energy of
	 * the full-length window.
	 */
	public static void fillShrunkWindow(float[] w, float[] coefs, float shrink, boolean energyCorrection) {
		int cellSize = (int) (w.length / shrink + 0.5f);
		int cellStart = (w.length - cellSize) / 2;
		Arrays.fill(w, 0f);
		fillWindow(w, cellStart, cellSize, coefs);
		if (energyCorrection) {
			float gain = (float) Math.sqrt((double) w.length / cellSize);
			for (int i = cellStart; i < cellStart + cellSize; i++) {
				w[i] *= gain;
			}
		}
	}

	/**
	 * Multiplies the time block by the periodic Hann window, in place on its spectrum.
	 */
	public static void convolveHann(Cmplx[] spectrum) {
		convolve2(spectrum, HannCoefs[0], HannCoefs[1]);
	}

	/**
	 * Applies the window c0 - c1 cos(2πi/N) in the frequency domain: X'[k] = c0 X[k] - c1/2 (X[k-1]
	 * + X[k+1]), with the conjugate-symmetric bins beyond DC and Nyquist.
	 */
	public static void convolve2(Cmplx[] spectrum, float c0, float c1) {
		int last = spectrum.length - 1;
		float h = c1 / 2;
		float prevRe = spectrum[1].re, prevIm = -spectrum[1].im;
		for (int k = 0; k <= last; k++) {
			Cmplx cur = spectrum[k];
			float nextRe, nextIm;
			if (k < last) {
				nextRe = spectrum[k + 1].re;
				nextIm = spectrum[k + 1].im;
			}
			else {
				// conj X[last - 1], already overwritten, so taken from the saved value
				nextRe = prevRe;
				nextIm = -prevIm;
			}
			float re = cur.re, im = cur.im;
			cur.re = c0 * re - h * (prevRe + nextRe);
			cur.im = c0 * im - h * (prevIm + nextIm);
			prevRe = re;
			prevIm = im;
		}
	}

	/**
	 * Overlap-add gain correction 1 / (overlap * mean(hann^power)).
	 */
	public static float getHannCorrection(int overlap, int power) {
		// mean of sin^(2p) over a period is C(2p, p) / 4^p
		double mean = 1;
		for (int i = 1; i <= power; i++) {
			mean *= (power + i) / (4.0 * i);
		}
		return (float) (1 / (overlap * mean));
	}

	/**
	 * result[i] = 1 / sum_k pre[i + k out] post[i + k out] for the outputSize samples of one hop.
	 * Returns false (leaving 0 at that place) when a sum is about zero.
	 */
	public static boolean fillInverseWindow(float[] pre, float[] post, float[] result, int windowSize,
			int outputSize) {
		boolean success = true;
		for (int i = 0; i < outputSize; i++) {
			double sum = 0;
			for (int j = i; j < windowSize; j += outputSize) {
				sum += pre[j] * post[j];
			}
			success &= setInverse(result, i, sum);
		}
		return success;
	}

	/**
	 * Same with one analysis window per position of a cycle: the block k hops back was made with
	 * preCycle[cycleIndex - k] and carries the gain getStdEnergy / energies[cycleIndex - k].
	 */
	public static boolean fillInverseWindow(float[][] preCycle, int cycleIndex, float[] energies, float[] post,
			float[] result, int windowSize, int outputSize) {
		int cycle = preCycle.length;
		float std = getStdEnergy(windowSize);
		boolean success = true;
		for (int i = 0; i < outputSize; i++) {
			double sum = 0;
			for (int k = 0, j = i; j < windowSize; k++, j += outputSize) {
				int c = ((cycleIndex - k) % cycle + cycle) % cycle;
				sum += preCycle[c][j] * post[j] * std / energies[c];
			}
			success &= setInverse(result, i, sum);
		}
		return success;
	}

	private static boolean setInverse(float[] result, int i, double sum) {
		if (Math.abs(sum) < 1e-9) {
			result[i] = 0;
			return false;
		}
		result[i] = (float) (1 / sum);
		return true;
	}

	/**
	 * sum pre[i] post[i].
	 */
	public static float getPostEnergy(float[] pre, float[] post) {
		double sum = 0;
		for (int i = 0; i < pre.length; i++) {
			sum += pre[i] * post[i];
		}
		return (float) sum;
	}

	/**
	 * getPostEnergy of a Hann analysis and Hann post window of n samples: 3n/8.
	 */
	public static float getStdEnergy(int n) {
		return 3f * n / 8;
	}

	/**
	 * Modified Bessel function of the first kind, order 0, by its power series (Kaiser windows).
	 */
	public static double besselI0(double x) {
		double sum = 1, term = 1, q = x * x / 4;
		for (int k = 1; term > 1e-12 * sum; k++) {
			term *= q / ((double) k * k);
			sum += term;
		}
		return sum;
	}
}
