package org.welrano.decklight.bouncelets.audio.effect.base;

import org.welrano.decklight.bouncelets.audio.base.AudioStateWaveBouncelet;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.SkillType;

/**
 * Removes the DC offset of every channel with a one-pole DC blocker (pole 0.9999).
 */
public class DCBlock extends AudioStateWaveBouncelet<DCBlockEngine> {

	public InAudio inAudio = new InAudio("in", "Input audio wave");
	public OutAudio outAudio = new OutAudio("out", "Output audio wave");

	public DCBlock() {
		super("audio.effect.base.dcblock", "Remove the DC offset", true);
		super.setSkillType(SkillType.NORMAL);
	}

	@Override
	public boolean checkForChanges() {
		// No parameters: the blockers are only rebuilt when the channel count changes.
		return false;
	}

	@Override
	protected DCBlockEngine[] createStates(int nbChans) {
		DCBlockEngine[] result = new DCBlockEngine[nbChans];
		for (int i = 0; i < result.length; i++)
			result[i] = new DCBlockEngine(0.9999);
		return result;
	}

	@Override
	public void process(DCBlockEngine state, float[] input, float[] output) {
		state.process(input, output);
	}
}
