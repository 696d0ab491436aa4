package org.welrano.decklight.bouncelets.audio;

/**
 * FIFO of float samples in a growable ring buffer; starts holding initialLength zeros.
 */
public class FloatQueue {

	private float[] data;
	/** Index of the oldest sample. */
	private int head;
	private int size;

	public FloatQueue(int initialLength, int capacity) {
		data = new float[capacity];
		size = initialLength;
	}

	public void pushArray(float[] src) {
		if (size + src.length > data.length) {
			float[] grown = new float[Math.max(size + src.length, 2 * data.length)];
			int n = size;
			popArray(grown, 0, n);
			data = grown;
			head = 0;
			size = n;
		}
		for (float v : src) {
			data[(head + size) % data.length] = v;
			size++;
		}
	}

	public void popArray(float[] dst) {
		popArray(dst, 0, dst.length);
	}

	/**
	 * Pops count samples into dst from offset on; an empty queue gives zeros.
	 */
	public void popArray(float[] dst, int offset, int count) {
		for (int i = 0; i < count; i++) {
			if (size > 0) {
				dst[offset + i] = data[head];
				head = (head + 1) % data.length;
				size--;
			} else {
				dst[offset + i] = 0f;
			}
		}
	}
}
