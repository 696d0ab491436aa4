package org.welrano.decklight.bouncelets.audio.effect.wave.amplitude;

import org.welrano.decklight.bouncelets.audio.base.AudioMonoWaveBouncelet;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;

/**
 * generates distortion by modulating each sample with its square
 */
public class InterFrequencyModulation extends AudioMonoWaveBouncelet {

	/**
	 * Input audio wave: Mono audio which is processed
	 */
	public InAudio inAudio = new InAudio("in", "Input Channel");

	/**
	 * DRY/WET levels: Mix between the original and the squared signal.
	 */
	public InDouble inStrength = new InDouble("strength", "DRY/WET levels", 0.1, 0.0, 1.0);

	/**
	 * Output audio wave: The result of the modulation is given to this audio port
	 */
	public OutAudio outAudio = new OutAudio("out", "Output Channel");

	/**
	 * Constructor.
	 * 
	 * As multi-channel operation does not make sense for this implementation, the
	 * according multi-channel constructor flag is not set.
	 */
	public InterFrequencyModulation() {
		super("audio.effect.wave.amplitude.IFM", "Inter-frequency modulation distortion");
		super.setSkillType(SkillType.NORMAL);
		inStrength.setSkillType(SkillType.SIMPLIFIED);
		inStrength.setScaleType(ScaleType.CUBEROOT);
	}

	@Override
	public void process(float[] input, float[] output) {
		double strength = inStrength.read().doubleValue();
		// Square-root levels keep dry² + wet² = 1. Example: strength 0.1 gives dry ≈ 0.949 and wet
		// ≈ 0.316, and strength 0 passes the input unchanged.
		float dryLevel = (float) Math.sqrt(1.0 - strength);
		float wetLevel = (float) Math.sqrt(strength);

		for (int i = 0; i < input.length; i++) {
			float dry = input[i];
			// Squaring makes the wet part non-negative, so a sine turns into double its frequency
			// plus a DC offset.
			float wet = dry * dry;
			output[i] = dry * dryLevel + wet * wetLevel;
		}
	}
}
