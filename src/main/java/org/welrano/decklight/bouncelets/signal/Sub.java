/*
 * Binary operator bouncelet that outputs the difference x - y of its two real inputs.
 */
package org.welrano.decklight.bouncelets.signal;

public class Sub extends BinaryOperator {

	public Sub() {
		super("signal.math.sub", "Subtract two values", "x - y");
	}

	@Override
	protected double compute(double v1, double v2) {
		return v1 - v2;
	}

}
