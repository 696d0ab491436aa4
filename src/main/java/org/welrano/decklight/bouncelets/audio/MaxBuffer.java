package org.welrano.decklight.bouncelets.audio;

import java.util.Arrays;

/**
 * Running maximum over the last size values pushed; the window starts filled with an initial
 * value. Pushing negated values makes it a running minimum.
 */
public class MaxBuffer {

	private float[] values;
	/** Slot the next push overwrites (the oldest value). */
	private int pos;
	private float max;
	private final float initialValue;

	public MaxBuffer(int size, float initialValue) {
		this.initialValue = initialValue;
		values = new float[size];
		Arrays.fill(values, initialValue);
		max = initialValue;
	}

	/**
	 * Pushes value and returns the maximum of the window, value included.
	 */
	public float push(float value) {
		float old = values[pos];
		values[pos] = value;
		pos = (pos + 1) % values.length;
		if (value >= max) {
			max = value;
		} else if (old == max) {
			rescan();
		}
		return max;
	}

	public float getMax() {
		return max;
	}

	/**
	 * Resizes, keeping the most recent values; new slots hold the initial value.
	 */
	public void setSize(int size) {
		float[] result = new float[size];
		Arrays.fill(result, initialValue);
		int n = values.length;
		for (int k = 1; k <= Math.min(size, n); k++) {
			result[size - k] = values[(pos - k + n) % n];
		}
		values = result;
		pos = 0;
		rescan();
	}

	/**
	 * Adds amount to every stored value.
	 */
	public void raiseBy(float amount) {
		for (int i = 0; i < values.length; i++) {
			values[i] += amount;
		}
		max += amount;
	}

	private void rescan() {
		max = values[0];
		for (float v : values) {
			max = Math.max(max, v);
		}
	}
}
