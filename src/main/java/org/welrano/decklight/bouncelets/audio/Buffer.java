package org.welrano.decklight.bouncelets.audio;

/**
 * Fixed-length delay line of floats, initially silent: each push returns the value pushed size
 * pushes earlier. Size 0 passes values straight through.
 */
public class Buffer {

	/** size + 1 slots, so the oldest value is still readable right after a push. */
	private float[] data;
	/** Slot the next push writes. */
	private int pos;

	public Buffer(int size) {
		data = new float[size + 1];
	}

	public int getSize() {
		return data.length - 1;
	}

	/**
	 * Resizes, keeping the most recent values.
	 */
	public void setSize(int size) {
		float[] result = new float[size + 1];
		int keep = Math.min(size, getSize());
		for (int k = 0; k <= keep; k++) {
			result[size - k] = getPast(k);
		}
		data = result;
		pos = 0;
	}

	public float push(float value) {
		data[pos] = value;
		pos = (pos + 1) % data.length;
		return data[pos];
	}

	public float push(double value) {
		return push((float) value);
	}

	/**
	 * The value the next push returns.
	 */
	public float peek() {
		return data[(pos + 1) % data.length];
	}

	/**
	 * The value pushed k pushes before the last one (k from 0 to size).
	 */
	public float getPast(int k) {
		return data[((pos - 1 - k) % data.length + data.length) % data.length];
	}

	public void pushArray(float[] in, float[] out) {
		for (int i = 0; i < in.length; i++) {
			out[i] = push(in[i]);
		}
	}

	public void pushArray(float[] values) {
		pushArray(values, values);
	}
}
