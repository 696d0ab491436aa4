package org.welrano.decklight.bouncelets.audio.effect.base;

/**
 * Multiplies two waves sample by sample (ring modulation): out = in1 * in2.
 */
public class MulWaves extends AddWaves {

	public MulWaves() {
		super("audio.effect.base.mul-waves", "Multiply two waves");
	}

	@Override
	protected float combine(float a, float b) {
		return a * b;
	}
}
