/*
 * Binary operator bouncelet that outputs the product x * y of its two real inputs.
 */
package org.welrano.decklight.bouncelets.signal;

public class Mul extends BinaryOperator {

	public Mul() {
		super("signal.math.mul", "Multiply two values", "x * y");
	}

	@Override
	protected double compute(double v1, double v2) {
		return v1 * v2;
	}

}
