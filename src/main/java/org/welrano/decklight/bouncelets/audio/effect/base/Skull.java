/*
 * Passes audio through unchanged: process copies one input row into its output row.
 */
package org.welrano.decklight.bouncelets.audio.effect.base;

import org.welrano.decklight.bouncelets.audio.base.AudioMonoWaveBouncelet;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.SkillType;

/**
 * The bare skeleton of a wave effect: copies every channel from input to output unchanged.
 */
public class Skull extends AudioMonoWaveBouncelet {

	public InAudio inAudio = new InAudio("in", "Input audio wave");
	public OutAudio outAudio = new OutAudio("out", "Output audio wave");

	public Skull() {
		super("audio.effect.base.skull", "Pass the wave through unchanged", true);
		super.setSkillType(SkillType.EXPERT);
	}

	@Override
	public void process(float[] input, float[] output) {
		// Copies input.length samples, so the output row must be at least as long as the input
		// row.
		System.arraycopy(input, 0, output, 0, input.length);
	}
}
