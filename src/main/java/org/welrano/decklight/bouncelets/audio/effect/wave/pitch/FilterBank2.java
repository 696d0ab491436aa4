/*
 * Builds the same logarithmic band layout as FilterBank, but each band gets a single FilterEngine.
 * Its passband is set from the AudioConfig sample rate, which is read once during construction.
 * process copies input into output and then filters output in place with the chosen band's engine.
 * The getters report band edges and centres exactly as computed, before any skew.
 */
package org.welrano.decklight.bouncelets.audio.effect.wave.pitch;

import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.effect.wave.filter.FilterEngine;

/**
 * Alternative to the classic ButterworthEngine-based FilterBank using
 * Chebyshev type I band filters
 */
public class FilterBank2 {
	private final double lower;
	private final double upper;
	private final int size;
	private final FilterEngine[] engines;
	private final double[] lowers;
	private final double[] uppers;
	private final double[] centers;

	public FilterBank2(final double lower, final double upper, final int size, final int strength,
			final double minBandWidth) {
		if (lower >= upper) {
			throw new IllegalArgumentException();
		}
		this.lower = lower;
		this.upper = upper;
		this.size = size;
		engines = new FilterEngine[size];
		centers = new double[size];
		lowers = new double[size];
		uppers = new double[size];
		final double logLower = Math.log(lower);
		final double logUpper = Math.log(upper);
		double logLast = logLower;
		for (int i = 0; i < size; i++) {
			final double logStart = logLast;
			// Each band takes an equal share of the log range still remaining, so with no widening
			// the bands grow geometrically. For example, 100 to 400 with size 2 gives 100-200 and
			// 200-400.
			double logStop = logLast + (logUpper - logLast) / (size - i);
			final double start = Math.exp(logStart);
			double stop = Math.exp(logStop);
			// A band narrower than minBandWidth is widened upward from its start, and the
			// following bands are re-split from that higher point.
			if (stop - start < minBandWidth) {
				stop = start + minBandWidth;
				logStop = Math.log(stop);
			}
			// The centre is the geometric mean of the stored edges, not of the skewed edges given
			// to the filter.
			centers[i] = Math.exp((logStart + logStop) / 2);
			lowers[i] = start;
			uppers[i] = stop;
			engines[i] = new FilterEngine(20);
			// The skew narrows the passband given to the engine on both sides. For example, stored
			// edges 100-200 become about 100.3-199.4, while getLowerFrequency and
			// getUpperFrequency still report 100 and 200.
			double skew = 1.003;
			engines[i].initChebyshev1Band(AudioConfig.getSampleRate(), lowers[i] * skew, uppers[i] / skew, 1);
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
		// The same array is passed as source and destination, so filtering happens in place on the
		// copied data.
		engines[band].process(output, output);
	}
}
