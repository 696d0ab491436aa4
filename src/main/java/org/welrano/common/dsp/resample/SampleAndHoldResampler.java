package org.welrano.common.dsp.resample;

import org.welrano.common.audio.IAudioSource;

/**
 * Resampler that repeats the last input sample at or before each output position.
 */
public class SampleAndHoldResampler extends LinearResampler {
	public SampleAndHoldResampler(IAudioSource source, double ratio, int bufferSize) {
		super(source, Math.round(ratio * FIXED_ONE), FIXED_ONE, 0, 0, bufferSize);
	}

	@Override
	protected float interpolate(float[] buffer, int index, double t) {
		return buffer[index];
	}
}
