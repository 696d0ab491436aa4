/*
 * Unary operator bouncelet that converts a decibel value to a linear level by delegating to
 * AudioMath.dbToLevel, labelled 10 ^ (x/20).
 */
package org.welrano.decklight.bouncelets.signal;

import org.welrano.decklight.bouncelets.audio.base.AudioMath;

public class DbToLevel extends UnaryOperator {

	public DbToLevel() {
		super("signal.conv.db2level", "Convert a decibel value to a level", "10 ^ (x/20)");
	}
	
	@Override
	protected double compute(double x) {
		return AudioMath.dbToLevel(x);
	}

}
