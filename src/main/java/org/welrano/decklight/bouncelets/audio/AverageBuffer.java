package org.welrano.decklight.bouncelets.audio;

/**
 * Moving average over the last size values pushed; the window starts filled with zeros.
 */
public class AverageBuffer {

	private float[] values;
	/** Slot the next push overwrites (the oldest value). */
	private int pos;
	private double sum;

	public AverageBuffer(int size) {
		values = new float[size];
	}

	public void push(float value) {
		sum += value - values[pos];
		values[pos] = value;
		pos = (pos + 1) % values.length;
	}

	public void push(double value) {
		push((float) value);
	}

	public float getAverage() {
		return (float) (sum / values.length);
	}

	/**
	 * Resizes, keeping the most recent values; new slots hold zeros.
	 */
	public void setSize(int size) {
		float[] result = new float[size];
		int n = values.length;
		sum = 0;
		for (int k = 1; k <= Math.min(size, n); k++) {
			result[size - k] = values[(pos - k + n) % n];
			sum += result[size - k];
		}
		values = result;
		pos = 0;
	}

	/**
	 * Adds amount to every stored value.
	 */
	public void raiseBy(float amount) {
		for (int i = 0; i < values.length; i++) {
			values[i] += amount;
		}
		sum += (double) amount * values.length;
	}
}
