/*
 * Checks an FFT round trip and a resampler's input use and frequency scaling on made-up sine
 * signals.
 */
package org.welrano.common.dsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.welrano.common.dsp.resample.SincResampler;
import org.welrano.common.math.Cmplx;
import org.welrano.common.math.Fraction;

/**
 * The FFT and a resampler on made-up signals.
 */
public class DspTest {

	@Test
	public void fftRoundTripRestoresTheSignalAndASineLandsInItsBin() {
		int n = 1024;
		float[] x = new float[n];
		// Exactly 37 cycles in 1024 samples falls on bin 37; the weaker sin(i) term, near bin 163
		// (1024/2π), must not outrank it.
		for (int i = 0; i < n; i++)
			x[i] = (float) (0.8 * Math.cos(2 * Math.PI * 37 * i / n) + 0.1 * Math.sin(i));
		Cmplx[] spec = Cmplx.newArray(n / 2 + 1);
		BooFFT fft = BooFFT.getInstance(n / 2);
		fft.forwR2C(x, spec);
		int peak = 0;
		for (int k = 1; k < spec.length; k++) {
			if (spec[k].mag() > spec[peak].mag())
				peak = k;
		}
		assertEquals(37, peak);
		float[] back = new float[n];
		fft.backC2R(spec, back);
		for (int i = 0; i < n; i++)
			assertEquals(x[i], back[i], 1e-4);
	}

	@Test
	public void aResamplerAtRatioPullsThatMuchInputAndScalesTheFrequency() {
		double freq = 0.02;
		int[] pulled = new int[1];
		// The source continues the input sine where the previous pull stopped, using the running
		// count in pulled.
		SincResampler resampler = new SincResampler((target, offset, count) -> {
			for (int i = 0; i < count; i++)
				target[offset + i] = (float) Math.sin(2 * Math.PI * freq * (pulled[0] + i));
			pulled[0] += count;
			return count;
		}, new Fraction().fromDouble(0.8, 8), 256, 13, 80, 1, 512);
		float[] out = new float[32768];
		resampler.resample(out);
		// At ratio 0.8, about 0.8 × 32768 ≈ 26214 input samples should have been pulled, within
		// 1024.
		assertEquals(0.8 * out.length, pulled[0], 1024);
		int crossings = 0;
		for (int i = 1024; i < out.length; i++) {
			if (out[i - 1] < 0 && out[i] >= 0)
				crossings++;
		}
		// Upward crossings per output sample after the first 1024: 0.02 × 0.8 = 0.016 gives about
		// 508 in 31744 samples, and ±0.0002 allows about six.
		double measured = crossings / (double) (out.length - 1024);
		assertTrue("frequency " + measured, Math.abs(measured - freq * 0.8) < 0.0002);
	}
}
