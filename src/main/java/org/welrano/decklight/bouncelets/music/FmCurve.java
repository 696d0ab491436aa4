package org.welrano.decklight.bouncelets.music;

public abstract class FmCurve {

	/**
	 * Constant ratio 1.0, so notes keep their nominal frequency at every time.
	 */
	static class DefaultCurve extends FmCurve {
		@Override
		public double getRatio(double offTime, double curTime) {
			return 1.0;
		}
	}

	private static final DefaultCurve defaultCurve = new DefaultCurve();

	/**
	 * Returns one shared instance; it holds no state.
	 */
	public static FmCurve getDefaultCurve() {
		return defaultCurve;
	}

	/**
	 * Gets the ratio at the given time.
	 * 
	 * @param curTime
	 *            the current time
	 * @return the frequency ratio (%/100)
	 */
	public abstract double getRatio(double offTime, double curTime);
}
