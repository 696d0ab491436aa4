package org.welrano.common.dsp.resample;

import org.welrano.common.audio.IAudioSource;

/**
 * Linear interpolation at a ratio given as a double (stepped in 32-bit fixed point).
 */
public class SweepableLinearResampler extends LinearResampler {
	public SweepableLinearResampler(IAudioSource source, double ratio, int bufferSize) {
		super(source, Math.round(ratio * FIXED_ONE), FIXED_ONE, 0, 1, bufferSize);
	}
}
