package org.welrano.decklight.bouncelets.audio.effect.base;

import org.welrano.decklight.bouncelets.audio.base.AudioMath;
import org.welrano.decklight.bouncelets.audio.base.AudioMonoWaveBouncelet;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;

/**
 * Amplifies or attenuates every channel by a gain in dB: +6 dB about doubles the samples, 0 dB
 * leaves them as they are and -100 dB gives silence.
 */
public class Gain extends AudioMonoWaveBouncelet {

	public InAudio inAudio = new InAudio("in", "Input audio wave");
	public InDouble inGain = new InDouble("gain", "Gain [dB]", 0.0, -100.0, 20.0);
	public OutAudio outAudio = new OutAudio("out", "Output audio wave");

	private float factor = 1;

	public Gain() {
		super("audio.effect.base.gain", "Change the volume in dB", true);
		super.setSkillType(SkillType.SIMPLIFIED);
		inGain.setSkillType(SkillType.SIMPLIFIED);
	}

	@Override
	public void cycle() {
		// The dB value is converted once per change, not per sample.
		if (inGain.isModified())
			factor = (float) AudioMath.dbToLevel0(inGain.read().doubleValue());
		super.cycle();
	}

	@Override
	public void process(float[] input, float[] output) {
		for (int i = 0; i < input.length; i++)
			output[i] = input[i] * factor;
	}
}
