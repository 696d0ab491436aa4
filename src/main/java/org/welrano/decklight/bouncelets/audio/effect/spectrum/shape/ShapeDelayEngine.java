package org.welrano.decklight.bouncelets.audio.effect.spectrum.shape;

import org.welrano.decklight.bouncelets.audio.Buffer;

/**
 * Per-bin delay line for a frequency shape
 */
public class ShapeDelayEngine {

	/**
	 * One buffer per frequency bin, so each bin is delayed independently.
	 */
	private final Buffer[] buffers;

	/**
	 * Constructor
	 * @param size = buffer size
	 * @param nbBins = nb bins in frequency domain
	 */
	public ShapeDelayEngine(int nbBins, int size) {
		// Argument order is bin count first, then buffer size.
		buffers = new Buffer[nbBins];
		for(int i=0; i<nbBins; i++) {
			buffers[i] = new Buffer(size);
		}
	}

	/**
	 * Change buffer size
	 * @param size = new buffer size
	 */
	public void setSize(int size) {
		for(Buffer buffer : buffers) {
			buffer.setSize(size);
		}
	}

	/**
	 * Push a shape and get the delayed one
	 * @param input = input shape
	 * @param output = delayed shape
	 */
	public void push(float[] input, float[] output) {
		// Both arrays must have exactly one entry per bin, otherwise IllegalArgumentException is
		// thrown before anything is pushed.
		if ((input.length != buffers.length) ||
					(output.length != buffers.length)) {
			throw new IllegalArgumentException();
		}

		for(int i=0; i<input.length; i++) {
			output[i] = buffers[i].push(input[i]);
		}
	}

}
