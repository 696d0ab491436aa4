/*
 * Scales audio by a linear factor read from the volume input on every cycle, then lets the base
 * class run process, which multiplies each sample by that factor.
 */
package org.welrano.decklight.bouncelets.audio.effect.base;

import org.welrano.decklight.bouncelets.audio.base.AudioMonoWaveBouncelet;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;

/**
 * Multiplies every sample by a linear factor: 0 silences, 2 doubles, a negative factor also
 * inverts the polarity.
 */
public class Volume extends AudioMonoWaveBouncelet {

	public InAudio inAudio = new InAudio("in", "Input audio wave");
	public InDouble inVolume = new InDouble("volume", "Volume factor", 1.0, -2.0, 2.0);
	public OutAudio outAudio = new OutAudio("out", "Output audio wave");

	private float factor = 1;

	public Volume() {
		super("audio.effect.base.volume", "Multiply the wave by a factor", true);
		super.setSkillType(SkillType.SIMPLIFIED);
		inVolume.setSkillType(SkillType.SIMPLIFIED);
	}

	@Override
	public void cycle() {
		// Read on every cycle, unlike Gain, which updates only when its input is modified. It must
		// be set before super.cycle() so that process uses this cycle's value.
		factor = (float) inVolume.read().doubleValue();
		super.cycle();
	}

	@Override
	public void process(float[] input, float[] output) {
		for (int i = 0; i < input.length; i++)
			output[i] = input[i] * factor;
	}
}
