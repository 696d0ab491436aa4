/*
 * Unary operator bouncelet that converts a linear level to decibels by delegating to
 * AudioMath.levelToDb, labelled 20 * log(x).
 */
package org.welrano.decklight.bouncelets.signal;

import org.welrano.decklight.bouncelets.audio.base.AudioMath;

public class LevelToDb extends UnaryOperator {

	public LevelToDb() {
		super("signal.conv.level2db", "Convert a level to a decibel value", "20 * log(x)");
	}
	
	@Override
	protected double compute(double x) {
		return AudioMath.levelToDb(x);
	}

}
