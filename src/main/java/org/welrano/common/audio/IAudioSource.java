package org.welrano.common.audio;

/**
 * A pull source of mono samples.
 */
public interface IAudioSource {
	/**
	 * Fills target[offset .. offset + count) and returns the number of samples delivered.
	 */
	int getSamples(float[] target, int offset, int count);
}
