/*
 * Compares two ways of band-pass filtering a unit impulse at sample 2048, then prints both results
 * as an ASCII plot. test() takes Hann-windowed 256-sample blocks every 64 samples, zeroes each bin
 * outside START..STOP and overlap-adds the blocks. test2() turns the same passband into a windowed
 * FIR kernel and applies it by zero-padded block convolution with 256-sample hops. main() plots
 * the two results side by side.
 */
package org.welrano.decklight.bouncelets.audio.effect;

import java.util.Arrays;

import org.welrano.common.dsp.BooFFT;
import org.welrano.common.dsp.Windows;
import org.welrano.common.math.Cmplx;

public class TestConvolve {

	private static final int START = 12;
	private static final int STOP = 16;

	public float[] test2() {
		float[] signal = new float[4096];
		this.fillSignal(signal);
		float[] result = new float[4096];
		BooFFT fft = BooFFT.getInstance(256);
		float[] window = new float[512];
		Cmplx[] spec = Cmplx.newArray(257);

		Cmplx[] filt = Cmplx.newArray(129);
		for (int i = START; i <= STOP; i++) {
			filt[i].set(1, 0);
		}
		float[] bk = new float[256];
		BooFFT fftHalf = BooFFT.getInstance(128);
		fftHalf.backC2R(filt, bk);

		// Window the centered impulse response
		float[] hann = new float[256];
		Windows.fillWindow(hann, 256, Windows.FlatTopCoefs);
		for (int i = 0; i < 256; i++) {
			// Rotating by half the length moves the impulse response's peak from sample 0 to
			// sample 128, so test2's output lags by 128 samples; main offsets r2 by 128 to line
			// them up.
			window[i] = bk[(i+bk.length/2)%bk.length] * 2 * hann[i];
		}
		// Padding to 512 leaves room for a 256-sample block convolved with a 256-tap kernel (511
		// samples), so the spectral product acts as linear rather than circular convolution.
		Arrays.fill(window, 256, 512, 0);

		// Kernel spectrum of the zero-padded impulse response
		Cmplx[] kernel = Cmplx.newArray(257);
		fft.forwR2C(window, kernel);

		for (int off = 1800; off < 3300; off += 256) {

			// Copy block and zero-pad
			System.arraycopy(signal, off, window, 0, 256);
			Arrays.fill(window, 256, 512, 0);
			fft.forwR2C(window, spec);

			// Conv
			for (int i = 0; i < spec.length; i++) {
				spec[i].mul(kernel[i]);
			}

			fft.backC2R(spec, window);

			// Overlap-add
			for (int i = 0; i < 512; i++) {
				result[off+i] += window[i];
			}
		}

		return result;
	}

	private void fillSignal(float[] signal) { signal[2048] = 1; }

	public float[] test() {
		float[] signal = new float[4096];
		this.fillSignal(signal);
		float[] result = new float[4096];
		BooFFT fft = BooFFT.getInstance(128);
		float[] hann = new float[256];
		Windows.fillWindow(hann, 256, Windows.HannCoefs);
		float[] window = new float[256];
		Cmplx[] spec = Cmplx.newArray(129);
		for (int off = 1700; off < 3000; off += 64) {

			// Copy and window block
			System.arraycopy(signal, off, window, 0, 256);
			for (int i = 0; i < 256; i++) {
				window[i] *= hann[i] * 2;
			}
			fft.forwR2C(window, spec);

			// Conv
			for (int i = 0; i < spec.length; i++) {
				if ((i < START) || (i > STOP)) {
					spec[i].set(0, 0);
				}
			}

			fft.backC2R(spec, window);

			// Overlap-add
			for (int i = 0; i < 256; i++) {
				// A Hann window at a hop of a quarter of its length sums to 2, and it was doubled
				// above, so the overlapping blocks add up to 4 times the signal.
				result[off+i] += window[i] / 4;
			}

		}
		return result;
	}

	public static void main(String[] args) {
		float[] signal = new float[4096];
		new TestConvolve().fillSignal(signal);
		float[] r1 = new TestConvolve().test();
		float[] r2 = new TestConvolve().test2();

		for (int i = 1800; i < 3000; i++) {
			float signalValue = signal[i];
			float testValue = r1[i];
			float test2Value = r2[i + 128];
			// Each value becomes a column offset by 32: the input is scaled by 8 and the outputs
			// by 1024; '*' marks a shared column, and a row stops once all markers are printed.
			int signalPos = 32 + (int)(signalValue*8);
			int testPos = 32 + (int)(testValue*1024);
			int test2Pos = 32 + (int)(test2Value*1024);
			for (int k = 0; k < 100; k++) {
				if (k == testPos && k == test2Pos) {
					System.out.print("*");
				} else if (k == test2Pos) {
					System.out.print("+");
				} else if (k == testPos) {
					System.out.print("x");
				} else if (k == signalPos) {
					System.out.print("S");
				} else {
					System.out.print(" ");
				}
				if (k >= testPos && k >= test2Pos && k > signalPos) {
					break;
				}
			}
			System.out.println();
		}
	}

}
