package org.welrano.common.dsp.resample;

import org.welrano.common.audio.IAudioSource;
import org.welrano.common.math.Fraction;

/**
 * Linear interpolation at an exact rational ratio (input samples per output sample). Also the base
 * of the other resamplers: it keeps the input history, pulls bufferSize samples from the source
 * whenever the interpolation needs more, and steps the read position in exact integer arithmetic
 * (whole samples plus a remainder over the ratio's denominator).
 */
public class LinearResampler implements IResampler {
	/** Denominator used for ratios given as a double. */
	protected static final long FIXED_ONE = 1L << 32;

	private final IAudioSource source;
	private final int bufferSize;
	private final int left, right;
	private final long den, stepInt, stepFrac;
	private final float[] buffer;
	private int avail;
	private int index;
	private long frac;

	public LinearResampler(IAudioSource source, Fraction ratio, int bufferSize) {
		this(source, ratio.getNumerator(), ratio.getDenominator(), 0, 1, bufferSize);
	}

	/**
	 * @param left samples needed before the read position (besides the one at it)
	 * @param right samples needed after the read position. The history starts with left + right
	 *            zeros, so the source is never read further than one chunk ahead, at the cost of a
	 *            latency of right input samples.
	 */
	protected LinearResampler(IAudioSource source, long num, long den, int left, int right, int bufferSize) {
		this.source = source;
		this.bufferSize = bufferSize;
		this.left = left;
		this.right = right;
		this.den = den;
		this.stepInt = num / den;
		this.stepFrac = num % den;
		this.buffer = new float[left + right + bufferSize + (int) stepInt + 2];
		this.avail = left + right;
		this.index = left;
	}

	@Override
	public void resample(float[] output) {
		for (int i = 0; i < output.length; i++) {
			while (index + right >= avail) {
				pull();
			}
			output[i] = interpolate(buffer, index, (double) frac / den);
			frac += stepFrac;
			if (frac >= den) {
				frac -= den;
				index++;
			}
			index += stepInt;
		}
	}

	private void pull() {
		if (avail + bufferSize > buffer.length) {
			int start = Math.min(index - left, avail);
			System.arraycopy(buffer, start, buffer, 0, avail - start);
			avail -= start;
			index -= start;
		}
		source.getSamples(buffer, avail, bufferSize);
		avail += bufferSize;
	}

	/**
	 * Value at position index + t (0 <= t < 1); buffer is valid from index - left to index + right.
	 */
	protected float interpolate(float[] buffer, int index, double t) {
		return (float) (buffer[index] + t * (buffer[index + 1] - buffer[index]));
	}
}
