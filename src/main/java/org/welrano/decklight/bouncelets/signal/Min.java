/*
 * Binary operator bouncelet that outputs the smaller input. On ties, or when a comparison involves
 * NaN, it returns y.
 */
package org.welrano.decklight.bouncelets.signal;

public class Min extends BinaryOperator{

	public Min() {
		super("signal.math.min", "Get the minimum of two numbers", "min(x, y)");
	}

	@Override
	protected double compute(double v1, double v2) {
		return v1 < v2 ? v1 : v2;
	}

}
