/*
 * Mixes a signal with a rectified copy of itself. Positive samples are scaled by one factor and
 * negative samples by another, then each channel passes through its own DCBlockEngine. The
 * strength input sets both factors from square-root dry and wet weights, and setup recomputes them
 * only when strength changes.
 */
package org.welrano.decklight.bouncelets.audio.effect.wave.pitch;

import org.welrano.decklight.bouncelets.audio.base.AudioStateWaveBouncelet;
import org.welrano.decklight.bouncelets.audio.effect.base.DCBlockEngine;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;

/**
 * A simple adhoc octaver
 */
public class Octaver extends AudioStateWaveBouncelet<DCBlockEngine> {
	public InAudio inAudio = new InAudio("in", "Input audio wave");
	public InDouble inStrength = new InDouble("strength", "Strength", 0.5, 0.0, 1.0);
	public OutAudio outAudio = new OutAudio("out", "Output audio wave");

	/**
	 * These factors apply to non-negative and negative samples respectively; setup derives them
	 * from inStrength.
	 */
	private float posRatio;
	private float negRatio;

	public Octaver() {
		super("audio.effect.wave.pitch.octaver", "Mix with ocatve-pitched versions", true);
		super.setSkillType(SkillType.SIMPLIFIED);
		inStrength.setSkillType(SkillType.SIMPLIFIED);
	}

	@Override
	public boolean checkForChanges() {
		return false; // No setup needed
	}

	@Override
	protected DCBlockEngine[] createStates(int nbChans) {
		DCBlockEngine[] result = new DCBlockEngine[nbChans];
		for (int i = 0; i < result.length; i++)
			result[i] = new DCBlockEngine(0.9999);
		return result;
	}

	@Override
	public void setup(boolean changes) {
		super.setup(changes);
		if (inStrength.isModified()) {
			float wet = (float) inStrength.read().doubleValue();
			float dry = 1 - wet;
			// Worked values: strength 0.5 gives wet = dry ≈ 0.707, so posRatio ≈ 1.414 and
			// negRatio = 0, which removes the negative half. Strength 1 gives posRatio 1 and
			// negRatio -1, which is the absolute value. Strength 0 leaves the signal unchanged.
			wet = (float) Math.sqrt(wet);
			dry = (float) Math.sqrt(dry);
			posRatio = dry + wet;
			negRatio = dry - wet;
		}
	}

	@Override
	public void process(DCBlockEngine state, float[] input, float[] output) {
		if (input.length != output.length)
			throw new IllegalArgumentException();
		for (int i = 0; i < input.length; i++) {
			float v = input[i];
			// The scaling is written back into the input array, and the state's process then reads
			// it from there into output.
			input[i] = v >= 0 ? v * posRatio : v * negRatio;
		}
		state.process(input, output);
	}
}
