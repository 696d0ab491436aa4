package org.welrano.decklight.bouncelets.music;

public abstract class AmCurve {

	/**
	 * Constant curve: amplitude 1.0 at every time, whether the note is held or released.
	 */
	static class DefaultCurve extends AmCurve {

		@Override
		public double getAmplitude(double offTime, double curTime) {
			return 1.0;
		}
	}

	private static final DefaultCurve defaultCurve = new DefaultCurve();

	/**
	 * Returns one shared instance; it holds no state.
	 */
	public static AmCurve getDefaultCurve() {
		return defaultCurve;
	}

	/**
	 * Gets the amplitude at the given time.
	 * 
	 * @param curTime
	 *            the current time
	 * @return the amplitude (%/100)
	 */
	public abstract double getAmplitude(double offTime, double curTime);
}
