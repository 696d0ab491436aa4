package org.welrano.math;

/**
 * Fast floor and parabolic sine/cosine approximations (error about 0.001, may slightly exceed ±1).
 */
public final class FastMath {
	private static final double TWO_PI = 2 * Math.PI;
	private static final double B = 4 / Math.PI;
	private static final double C = -4 / (Math.PI * Math.PI);
	private static final double P = 0.225;

	private FastMath() {
	}

	public static double floor(double x) {
		long i = (long) x;
		return (x < i) ? i - 1 : i;
	}

	/**
	 * Sine for an angle already in [-π, π].
	 */
	public static double fastSin0(double x) {
		double y = B * x + C * x * Math.abs(x);
		return P * (y * Math.abs(y) - y) + y;
	}

	public static double fastSin(double x) {
		return fastSin0(x - TWO_PI * floor((x + Math.PI) / TWO_PI));
	}

	public static double fastCos(double x) {
		return fastSin(x + Math.PI / 2);
	}
}
