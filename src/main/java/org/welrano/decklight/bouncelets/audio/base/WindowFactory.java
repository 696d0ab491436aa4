package org.welrano.decklight.bouncelets.audio.base;

import org.welrano.common.dsp.Windows;

/**
 * Builds the named windows in their periodic form, peak 1. Each call returns a new array.
 */
public final class WindowFactory {

	private WindowFactory() {
	}

	public static float[] getWindow(WindowType type, int size) {
		float[] w = new float[size];
		switch (type) {
		case Rectangular:
			java.util.Arrays.fill(w, 1f);
			break;
		case Triangular:
			for (int n = 0; n < size; n++) {
				w[n] = 1f - Math.abs(2f * n / size - 1f);
			}
			break;
		case Hann:
			Windows.fillWindow(w, size, Windows.HannCoefs);
			break;
		case HannShrink4:
			Windows.fillShrunkWindow(w, Windows.HannCoefs, 4);
			break;
		case HannShrink16:
			Windows.fillShrunkWindow(w, Windows.HannCoefs, 16);
			break;
		case FlatTop:
			Windows.fillWindow(w, size, Windows.FlatTopCoefs);
			break;
		case Kaiser50:
			fillKaiser(w, 0.1102 * (50 - 8.7));
			break;
		case Chebyshev100:
			fillChebyshev(w, 100);
			break;
		}
		return w;
	}

	private static void fillKaiser(float[] w, double beta) {
		int size = w.length;
		double norm = Windows.besselI0(beta);
		for (int n = 0; n < size; n++) {
			double x = 2.0 * n / size - 1.0;
			w[n] = (float) (Windows.besselI0(beta * Math.sqrt(1 - x * x)) / norm);
		}
	}

	/**
	 * Dolph-Chebyshev window: the inverse DFT of the Chebyshev polynomial sampled on the unit
	 * circle. Built symmetric over size + 1 points, of which the last is dropped (periodic form).
	 */
	private static void fillChebyshev(float[] w, double attenuationDb) {
		int m = w.length + 1;
		int order = m - 1;
		double x0 = Math.cosh(acosh(Math.pow(10, attenuationDb / 20)) / order);
		double[] p = new double[m];
		for (int k = 0; k < m; k++) {
			double x = x0 * Math.cos(Math.PI * k / m);
			if (x > 1) {
				p[k] = Math.cosh(order * acosh(x));
			} else if (x < -1) {
				p[k] = (2 * (m % 2) - 1) * Math.cosh(order * acosh(-x));
			} else {
				p[k] = Math.cos(order * Math.acos(x));
			}
		}
		// Half of the symmetric window, from its centre outwards.
		int half = m / 2 + 1;
		double[] h = new double[half];
		double shift = (m % 2 == 0) ? Math.PI / m : 0;
		for (int j = 0; j < half; j++) {
			for (int k = 0; k < m; k++) {
				h[j] += p[k] * Math.cos(shift * k - 2 * Math.PI * j * k / m);
			}
		}
		// Odd m is centred on h[0]; even m mirrors h[1..] around the centre.
		int centre = m / 2;
		float max = 0;
		for (int n = 0; n < w.length; n++) {
			int j = (m % 2 == 1) ? Math.abs(n - centre) : (n < centre ? centre - n : n - centre + 1);
			w[n] = (float) h[j];
			max = Math.max(max, w[n]);
		}
		for (int n = 0; n < w.length; n++) {
			w[n] /= max;
		}
	}

	private static double acosh(double x) {
		return Math.log(x + Math.sqrt(x * x - 1));
	}
}
