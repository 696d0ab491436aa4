/*
 * Binary operator bouncelet whose result is the sum x + y of its two real inputs.
 */
package org.welrano.decklight.bouncelets.signal;

public class Add extends BinaryOperator {

	public Add() {
		super("signal.math.add", "Add two numbers", "x + y");
	}

	@Override
	protected double compute(double v1, double v2) {
		return v1 + v2;
	}

}
