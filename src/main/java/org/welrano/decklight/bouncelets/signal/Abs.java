/*
 * Bouncelet that outputs the absolute value of its real input; for example -3.5 becomes 3.5.
 */
package org.welrano.decklight.bouncelets.signal;

public class Abs extends UnaryOperator {

	public Abs() {
		super("signal.math.abs", "Absolute value", "x < 0 ? -x : x");
	}
	
	@Override
	protected double compute(double x) {
		return x < 0 ? -x : x;
	}

}
