package org.welrano.common.dsp;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import org.welrano.common.math.Cmplx;

/**
 * Real FFT of N = 2n samples giving the n + 1 bins DC..Nyquist, computed with one complex FFT of n
 * points. Conventions shared by all callers and by UnityRoots:
 * <ul>
 * <li>forward: X[k] = (1/L) sum x[j] e^(+2πi kj/N), L = unpadded input length (N when unpadded);
 * a sine of amplitude A in bin k gives |X[k]| = A/2, and a stationary partial in bin k turns by
 * -2πk/overlap per hop;</li>
 * <li>inverse: x[j] = sum over the Hermitian-extended bins of X[k] e^(-2πi kj/N), unscaled, so
 * backC2R(forwR2C(x)) == x; the padded inverse also divides by the pad factor.</li>
 * </ul>
 * Instances are cached per n and shared; scratch memory is per thread.
 */
public class BooFFT {
	private static final ConcurrentHashMap<Integer, BooFFT> INSTANCES = new ConcurrentHashMap<>();

	/** Number of complex points; the real transform length is 2n. */
	private final int n;
	/** cos and sin of πk/n for k = 0..n: the real-split twiddles, even entries are the FFT ones. */
	private final float[] cos, sin;
	private final int[] bitReverse;
	/** Interleaved complex scratch of n points, which is also the real block of 2n samples. */
	private final ThreadLocal<float[]> scratch;

	public static BooFFT getInstance(int n) {
		return INSTANCES.computeIfAbsent(n, BooFFT::new);
	}

	private BooFFT(int n) {
		this.n = n;
		cos = new float[n + 1];
		sin = new float[n + 1];
		for (int k = 0; k <= n; k++) {
			cos[k] = (float) Math.cos(Math.PI * k / n);
			sin[k] = (float) Math.sin(Math.PI * k / n);
		}
		bitReverse = new int[n];
		int bits = Integer.numberOfTrailingZeros(n);
		for (int i = 0; i < n; i++) {
			bitReverse[i] = Integer.reverse(i) >>> (32 - bits);
		}
		scratch = ThreadLocal.withInitial(() -> new float[2 * n]);
	}

	public void forwR2C(float[] in, Cmplx[] out) {
		float[] z = scratch.get();
		System.arraycopy(in, 0, z, 0, 2 * n);
		forward(z, out, 2 * n);
	}

	/**
	 * Transforms the circular block buf[(start + i) % length], i = 0..length-1 (length = 2n).
	 */
	public void forwR2C(float[] buf, int start, int length, Cmplx[] out) {
		float[] z = scratch.get();
		System.arraycopy(buf, start, z, 0, length - start);
		System.arraycopy(buf, 0, z, length - start, start);
		forward(z, out, length);
	}

	/**
	 * Transforms in (L samples) zero-padded to L * pad = 2n samples.
	 */
	public void forwR2CPadded(float[] in, Cmplx[] out, int pad) {
		float[] z = scratch.get();
		int length = 2 * n / pad;
		System.arraycopy(in, 0, z, 0, length);
		Arrays.fill(z, length, 2 * n, 0f);
		forward(z, out, length);
	}

	public void backC2R(Cmplx[] in, float[] out) {
		float[] z = backward(in);
		System.arraycopy(z, 0, out, 0, 2 * n);
	}

	/**
	 * Inverse of forwR2CPadded: keeps the first out.length = 2n / pad samples.
	 */
	public void backC2RPadded(Cmplx[] in, float[] out, int pad) {
		float[] z = backward(in);
		float scale = 1f / pad;
		for (int i = 0; i < out.length; i++) {
			out[i] = z[i] * scale;
		}
	}

	/**
	 * Inverse with overlap-add. tail holds the pending sums of the next tail.length samples as a
	 * circular buffer starting at index; the first out.length (hop) samples are completed, scaled
	 * by correction and written to out. The caller then advances index by the hop modulo
	 * tail.length.
	 */
	public void backC2Rola(Cmplx[] in, float[] out, float[] tail, int index, float correction) {
		float[] z = backward(in);
		int hop = out.length;
		int size = tail.length;
		for (int i = 0; i < hop; i++) {
			int p = (index + i) % size;
			out[i] = (tail[p] + z[i]) * correction;
			tail[p] = 0;
		}
		for (int j = 0; j < size; j++) {
			tail[(index + hop + j) % size] += z[hop + j];
		}
	}

	private void forward(float[] z, Cmplx[] out, int length) {
		transform(z, 1);
		float scale = 0.5f / length;
		for (int k = 0; k <= n; k++) {
			int a = 2 * (k % n), b = 2 * ((n - k) % n);
			float zr = z[a], zi = z[a + 1], yr = z[b], yi = z[b + 1];
			// Even part (Z[k] + conj Z[n-k]) / 2, odd part (Z[k] - conj Z[n-k]) / 2i, both doubled
			float er = zr + yr, ei = zi - yi;
			float or = zi + yi, oi = yr - zr;
			out[k].re = (er + cos[k] * or - sin[k] * oi) * scale;
			out[k].im = (ei + cos[k] * oi + sin[k] * or) * scale;
		}
	}

	private float[] backward(Cmplx[] in) {
		float[] z = scratch.get();
		for (int k = 0; k < n; k++) {
			Cmplx x = in[k], y = in[n - k];
			// Doubled even part X[k] + conj X[n-k] and odd part (X[k] - conj X[n-k]) e^(-iπk/n)
			float er = x.re + y.re, ei = x.im - y.im;
			float dr = x.re - y.re, di = x.im + y.im;
			float or = dr * cos[k] + di * sin[k], oi = di * cos[k] - dr * sin[k];
			z[2 * k] = er - oi;
			z[2 * k + 1] = ei + or;
		}
		transform(z, -1);
		return z;
	}

	/**
	 * In-place radix-2 complex FFT of n interleaved points with kernel e^(sign 2πi jk/n), unscaled.
	 */
	private void transform(float[] z, int sign) {
		for (int i = 0; i < n; i++) {
			int j = bitReverse[i];
			if (j > i) {
				float t = z[2 * i];
				z[2 * i] = z[2 * j];
				z[2 * j] = t;
				t = z[2 * i + 1];
				z[2 * i + 1] = z[2 * j + 1];
				z[2 * j + 1] = t;
			}
		}
		for (int size = 2; size <= n; size *= 2) {
			int half = size / 2, step = 2 * n / size;
			for (int start = 0; start < n; start += size) {
				for (int j = 0; j < half; j++) {
					float wr = cos[j * step], wi = sign * sin[j * step];
					int a = 2 * (start + j), b = a + size;
					float br = z[b] * wr - z[b + 1] * wi;
					float bi = z[b] * wi + z[b + 1] * wr;
					z[b] = z[a] - br;
					z[b + 1] = z[a + 1] - bi;
					z[a] += br;
					z[a + 1] += bi;
				}
			}
		}
	}
}
