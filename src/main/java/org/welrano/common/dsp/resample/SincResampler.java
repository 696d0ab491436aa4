package org.welrano.common.dsp.resample;

import org.welrano.common.audio.IAudioSource;
import org.welrano.common.dsp.Windows;
import org.welrano.common.math.Fraction;

/**
 * Band-limited interpolation with a Kaiser-windowed sinc at an exact rational ratio. The kernel is
 * tabulated with upsample points per zero crossing over zeroCrossings crossings on each side and
 * read with linear interpolation between table points. When the ratio is above 1 (output rate
 * lower than input rate) the cutoff follows the output Nyquist frequency so nothing aliases, and
 * the kernel widens accordingly.
 */
public class SincResampler extends LinearResampler {
	private final float[] table;
	private final int upsample;
	/** Cutoff relative to the input Nyquist frequency. */
	private final double cutoff;
	/** Half width of the kernel in input samples. */
	private final double halfWidth;

	/**
	 * @param kaiser stop-band attenuation of the Kaiser window, in dB
	 * @param cutoff kept fraction of the lower of the two Nyquist frequencies (1 keeps all of it)
	 */
	public SincResampler(IAudioSource source, Fraction ratio, int upsample, int zeroCrossings, float kaiser,
			float cutoff, int bufferSize) {
		this(source, ratio.getNumerator(), ratio.getDenominator(), upsample, zeroCrossings, kaiser, cutoff,
				bufferSize);
	}

	protected SincResampler(IAudioSource source, long num, long den, int upsample, int zeroCrossings,
			float kaiser, float cutoff, int bufferSize) {
		super(source, num, den, width(num, den, zeroCrossings, cutoff), width(num, den, zeroCrossings, cutoff),
				bufferSize);
		this.upsample = upsample;
		this.cutoff = relativeCutoff(num, den, cutoff);
		this.halfWidth = zeroCrossings / this.cutoff;
		this.table = new float[zeroCrossings * upsample + 2];
		double beta = kaiser > 50 ? 0.1102 * (kaiser - 8.7)
				: kaiser > 21 ? 0.5842 * Math.pow(kaiser - 21, 0.4) + 0.07886 * (kaiser - 21) : 0;
		double norm = Windows.besselI0(beta);
		for (int i = 0; i <= zeroCrossings * upsample; i++) {
			double x = (double) i / upsample;
			double r = x / zeroCrossings;
			double sinc = i == 0 ? 1 : Math.sin(Math.PI * x) / (Math.PI * x);
			table[i] = (float) (sinc * Windows.besselI0(beta * Math.sqrt(1 - r * r)) / norm);
		}
	}

	private static double relativeCutoff(long num, long den, float cutoff) {
		return cutoff * Math.min(1.0, (double) den / num);
	}

	private static int width(long num, long den, int zeroCrossings, float cutoff) {
		return (int) Math.ceil(zeroCrossings / relativeCutoff(num, den, cutoff));
	}

	@Override
	protected float interpolate(float[] buffer, int index, double t) {
		double sum = 0;
		int first = (int) Math.ceil(t - halfWidth);
		for (int j = first; j < t + halfWidth; j++) {
			sum += buffer[index + j] * kernel(Math.abs(j - t) * cutoff * upsample);
		}
		return (float) (sum * cutoff);
	}

	/**
	 * Kernel at a table position (upsample points per zero crossing), read between table points.
	 */
	protected float kernel(double position) {
		int i = (int) position;
		float f = (float) (position - i);
		return table[i] + f * (table[i + 1] - table[i]);
	}

	/**
	 * Kernel at the nearest table point.
	 */
	protected final float kernelNearest(double position) {
		return table[(int) (position + 0.5)];
	}
}
