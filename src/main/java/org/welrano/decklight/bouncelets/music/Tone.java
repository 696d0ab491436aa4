package org.welrano.decklight.bouncelets.music;

/**
 * A periodic signal over tone time. Tone time runs at frequency / 440 of real time, so a tone with
 * the default period of 1/440 sounds at the played frequency. Tones are shared by reference
 * between bouncelets.
 */
public abstract class Tone {

	/**
	 * Sample for the tone time interval [begTime, endTime] (may be empty). offTime is the release
	 * time, or -1 while the tone is held.
	 */
	public abstract double getSample(double offTime, double begTime, double endTime);

	public double getPeriod() {
		return 1.0 / 440.0;
	}

	/**
	 * Position of time within its period, in [0, 1); negative times wrap the same way.
	 */
	protected double getAngle(double time) {
		double cycles = time / getPeriod();
		double angle = cycles - Math.floor(cycles);
		// Rounding can give exactly 1 for a tiny negative fraction.
		return angle < 1 ? angle : 0;
	}

	/**
	 * Time of the last change that affects the samples; a plain tone never changes.
	 */
	public double getLastChangeTime() {
		return 0;
	}

	protected static double max(double... values) {
		double result = Double.NEGATIVE_INFINITY;
		for (double value : values)
			result = Math.max(result, value);
		return result;
	}
}
