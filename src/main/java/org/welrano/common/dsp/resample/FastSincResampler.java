package org.welrano.common.dsp.resample;

import org.welrano.common.audio.IAudioSource;

/**
 * Sinc resampler at a ratio given as a double, reading the kernel table at the nearest point
 * instead of interpolating between points.
 */
public class FastSincResampler extends SincResampler {
	public FastSincResampler(IAudioSource source, double ratio, int upsample, int zeroCrossings, float kaiser,
			float cutoff, int bufferSize) {
		super(source, Math.round(ratio * FIXED_ONE), FIXED_ONE, upsample, zeroCrossings, kaiser, cutoff,
				bufferSize);
	}

	@Override
	protected float kernel(double position) {
		return kernelNearest(position);
	}
}
