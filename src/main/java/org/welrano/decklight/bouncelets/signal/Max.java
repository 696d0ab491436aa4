/*
 * Binary operator bouncelet that outputs the larger input. On ties, or when a comparison involves
 * NaN, it returns y.
 */
package org.welrano.decklight.bouncelets.signal;

public class Max extends BinaryOperator {

	public Max() {
		super("signal.math.max", "Get the maximum of two numbers", "max(x, y)");
	}

	@Override
	protected double compute(double v1, double v2) {
		return v1 > v2 ? v1 : v2;
	}

}
