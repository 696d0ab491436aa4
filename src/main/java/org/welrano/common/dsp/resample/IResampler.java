package org.welrano.common.dsp.resample;

/**
 * Resampler at a fixed ratio (input samples per output sample), pulling its input from an
 * IAudioSource as needed.
 */
public interface IResampler {
	/**
	 * Fills all of output with resampled samples.
	 */
	void resample(float[] output);
}
