package org.welrano.decklight.bouncelets.audio.effect.wave.amplitude;

import org.welrano.decklight.bouncelets.audio.AverageBuffer;

/**
 * This is the state for this bouncelet: a moving average over
 * the amplitude of the signal plus a boolean storing the past history for
 * handling the upper and the lower threshold
 */
class NoiseGateEngine extends AverageBuffer {

	/** True if the signal is below the lower threshold */
	private boolean isBelow = true;

	/**
	 * Constructor: Creates the engine of the noise gate. The buffer is initialized
	 * with silence, hence the gate is closed at the beginning.
	 * 
	 * @param size
	 *            Size of the buffer to calculate the moving average
	 */
	public NoiseGateEngine(int size) {
		super(size);
		// Pre-filling with zeros makes the average start at silence. Together with isBelow = true,
		// the gate starts closed and must first reach the upper threshold.
		for (int i = 0; i < size; i++) {
			super.push(0.0);
		}
	}

	public boolean isBelow() {
		return isBelow;
	}

	public void setBelow(boolean isBelow) {
		this.isBelow = isBelow;
	}
}
