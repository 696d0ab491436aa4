package org.welrano.decklight.bouncelets.audio.effect.base;

/**
 * Subtracts the second wave from the first sample by sample: out = in1 - in2.
 */
public class SubWaves extends AddWaves {

	public SubWaves() {
		super("audio.effect.base.sub-waves", "Subtract the second wave from the first");
	}

	@Override
	protected float combine(float a, float b) {
		return a - b;
	}
}
