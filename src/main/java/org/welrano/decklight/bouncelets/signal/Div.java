/*
 * Binary operator bouncelet that divides x by y and returns 0 when y is zero.
 */
package org.welrano.decklight.bouncelets.signal;

public class Div extends BinaryOperator {

	public Div() {
		super("signal.math.div", "Divide two values", "x / y");
	}

	@Override
	protected double compute(double v1, double v2) {
		return v2 == 0 ? 0 : v1 / v2;
	}

}
