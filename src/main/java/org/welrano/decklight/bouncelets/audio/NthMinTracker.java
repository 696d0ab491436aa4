package org.welrano.decklight.bouncelets.audio;

/**
 * Tracks the n-th smallest value pushed so far, i.e. the minimum once the n - 1 lowest values are
 * skipped. Until n values have been pushed the result is 0.
 */
public class NthMinTracker {

	/** The smallest values so far, ascending. */
	private final float[] lowest;
	private int count;

	public NthMinTracker(int n) {
		lowest = new float[n];
	}

	public void push(float value) {
		int i;
		if (count < lowest.length) {
			i = count++;
		} else if (value < lowest[lowest.length - 1]) {
			i = lowest.length - 1;
		} else {
			return;
		}
		// Insertion into the sorted list; when full, the largest kept value drops out.
		while (i > 0 && lowest[i - 1] > value) {
			lowest[i] = lowest[i - 1];
			i--;
		}
		lowest[i] = value;
	}

	public float getResult() {
		return count < lowest.length ? 0f : lowest[lowest.length - 1];
	}
}
