/*
 * Splits a frequency range into adjacent band-pass channels spaced on a logarithmic scale, then
 * filters audio through one chosen band at a time. The constructor fixes each band's edges, its
 * geometric centre and a chain of Butterworth band-pass engines. The getters expose those values
 * by band index. process copies input into output and runs that band's chain over output.
 */
package org.welrano.decklight.bouncelets.audio.effect.wave.pitch;

import org.welrano.decklight.bouncelets.audio.effect.wave.filter.ButterworthEngine;

public class FilterBank {
	private final double lower;
	private final double upper;
	private final int size;
	/**
	 * Each band has its own row of strength engines, and process applies them one after another.
	 */
	private final ButterworthEngine[][] engines;
	private final double[] lowers;
	private final double[] uppers;
	private final double[] centers;

	public FilterBank(final double lower, final double upper, final int size, final int strength, final double minBandWidth) {
		if (lower >= upper) {
			throw new IllegalArgumentException();
		}
		this.lower = lower;
		this.upper = upper;
		this.size = size;
		engines = new ButterworthEngine[size][strength];
		centers = new double[size];
		lowers = new double[size];
		uppers = new double[size];
		final double logLower = Math.log(lower);
		final double logUpper = Math.log(upper);
		double logLast = logLower;
		for (int i = 0; i < size; i++) {
			final double logStart = logLast;
			// The log range still left is shared evenly among the bands still to build. For
			// example, 16 to 256 with size 4 gives 16-32, 32-64, 64-128 and 128-256. The last band
			// (divisor 1) ends exactly at upper unless it has been widened.
			double logStop = logLast + (logUpper - logLast) / (size - i);
			final double start = Math.exp(logStart);
			double stop = Math.exp(logStop);
			// A band narrower than minBandWidth is widened upward. For example, 16-32 with
			// minBandWidth 20 becomes 16-36, and the next band starts at 36, so every later band
			// moves up.
			if (stop - start < minBandWidth) {
				stop = start + minBandWidth;
				logStop = Math.log(stop);
			}
			// The centre is the geometric mean of the edges: 16 and 36 give sqrt(576) = 24.
			centers[i] = Math.exp((logStart + logStop) / 2);
			lowers[i] = start;
			uppers[i] = stop;
			for (int j = 0; j < strength; j++) {
				engines[i][j] = ButterworthEngine.getBandpassFilter(lowers[i], uppers[i]);
			}
			logLast = logStop;
		}
	}

	public double getLower() {
		return lower;
	}

	public double getUpper() {
		return upper;
	}

	public int getSize() {
		return size;
	}

	public double getLowerFrequency(final int band) {
		if (band < 0 || band >= size) {
			throw new IllegalArgumentException();
		}
		return lowers[band];
	}

	public double getCenterFrequency(final int band) {
		if (band < 0 || band >= size) {
			throw new IllegalArgumentException();
		}
		return centers[band];
	}

	public double getUpperFrequency(final int band) {
		if (band < 0 || band >= size) {
			throw new IllegalArgumentException();
		}
		return uppers[band];
	}

	public void process(final float[] input, final float[] output, final int band) {
		if (input.length != output.length) {
			throw new IllegalArgumentException();
		}
		if (band < 0 || band >= size) {
			throw new IllegalArgumentException("'band' must be in the [0..size] range");
		}
		if (input != output) {
			for (int i = 0; i < input.length; i++) {
				output[i] = input[i];
			}
		}
		// Runs the band's engines in sequence over output, so the result is the full cascade of
		// strength filters.
		for (int i = 0; i < engines[band].length; i++) {
			engines[band][i].processBand(output);
		}
	}
}
