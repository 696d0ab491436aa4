package org.welrano.decklight.bouncelets.audio.base;

import java.util.Arrays;

/**
 * How a block was cut from the signal: its time-domain window (or one window per position of a
 * window cycle), the overlapping factor (block size / hop size), the zero padding of its
 * transform, and whether any of these changed in the cycle that produced the block. A new
 * WindowInfo counts as modified.
 */
public class WindowInfo {

	private float[] window;
	private PowerOf2 overlapping;
	private PowerOf2 zeroPadding = PowerOf2.p1;
	private float[][] windowCycle;
	private boolean windowModified = true;

	public WindowInfo(float[] window, PowerOf2 overlapping) {
		this.window = window;
		this.overlapping = overlapping;
	}

	public WindowInfo(WindowInfo other) {
		copyFrom(other);
		this.windowModified = true;
	}

	/**
	 * Rectangular window of length, no overlapping and no padding.
	 */
	public static WindowInfo noWindow(int length) {
		float[] window = new float[length];
		Arrays.fill(window, 1f);
		return new WindowInfo(window, PowerOf2.p1);
	}

	/**
	 * Overwrites every field, the modified flag included.
	 */
	public void copyFrom(WindowInfo src) {
		this.window = src.window;
		this.overlapping = src.overlapping;
		this.zeroPadding = src.zeroPadding;
		this.windowCycle = src.windowCycle;
		this.windowModified = src.windowModified;
	}

	public float[] getWindow() {
		return window;
	}

	/**
	 * Leaves the modified flag untouched.
	 */
	public void setWindow(float[] window) {
		this.window = window;
	}

	public PowerOf2 getOverlapping() {
		return overlapping;
	}

	public PowerOf2 getZeroPadding() {
		return zeroPadding;
	}

	public void setZeroPadding(PowerOf2 zeroPadding) {
		this.zeroPadding = zeroPadding;
	}

	public boolean isWindowModified() {
		return windowModified;
	}

	public void setWindowModified(boolean windowModified) {
		this.windowModified = windowModified;
	}

	/**
	 * Length of the current window, or of the cycle's windows when there is no single one.
	 */
	public int windowLength() {
		return window != null ? window.length : windowCycle[0].length;
	}

	/**
	 * Number of windows in the cycle, 1 without a cycle.
	 */
	public int cycleLength() {
		return windowCycle == null ? 1 : windowCycle.length;
	}

	public float[][] getWindowCycle() {
		return windowCycle;
	}

	public void setWindowCycle(float[][] windowCycle) {
		this.windowCycle = windowCycle;
	}
}
