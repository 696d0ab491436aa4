package org.welrano.common.math;

/**
 * Vertex of the parabola through three equally spaced samples.
 */
public final class ParabolicInterpolator {
	private ParabolicInterpolator() {
	}

	/**
	 * Offset of the vertex from the middle sample, in samples. Not finite when the three points are
	 * collinear.
	 */
	public static double interpolateX(double prev, double cur, double next) {
		return 0.5 * (prev - next) / (prev - 2 * cur + next);
	}
}
