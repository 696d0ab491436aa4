package org.welrano.common.math;

/**
 * Phase wrapping and fast sine/cosine for the spectral phase code.
 */
public final class FastMath {
	private static final double TWO_PI = 2 * Math.PI;

	private FastMath() {
	}

	/**
	 * Wraps an angle into [-π, π).
	 */
	public static double wrap(double angle) {
		return angle - TWO_PI * Math.floor((angle + Math.PI) / TWO_PI);
	}

	public static double fastCos(double angle) {
		return org.welrano.math.FastMath.fastCos(angle);
	}

	public static double fastSin(double angle) {
		return org.welrano.math.FastMath.fastSin(angle);
	}
}
