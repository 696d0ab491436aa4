/*
 * Unary operator bouncelet that computes 10 raised to x with Math.pow; x = 2 gives 100 and x = -1
 * gives 0.1.
 */
package org.welrano.decklight.bouncelets.signal.values;

import org.welrano.decklight.bouncelets.signal.UnaryOperator;

public class Exp10 extends UnaryOperator {
	
	public Exp10() {
		super("signal.math.exp10", "Raise to the power of 10", "10^x");
	}
	
	@Override
	protected double compute(double x) {
		return Math.pow(10, x);
	}

}
