package org.welrano.decklight.bouncelets.audio.effect.base;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.SkillType;

/**
 * Swaps the channels of each pair, e.g. left and right of a stereo wave; an odd last channel is
 * passed on as it is.
 */
public class Swap extends Bouncelet {

	public InAudio inAudio = new InAudio("in", "Input audio wave");
	public OutAudio outAudio = new OutAudio("out", "Output audio wave");

	public Swap() {
		super("audio.effect.base.swap", "Swap left and right channels");
		super.setSkillType(SkillType.NORMAL);
	}

	@Override
	public void cycle() {
		WaveData inWave = inAudio.read();
		outAudio.prepare(inWave.nbChannels, inWave.nbFrames, inWave.windowing);
		WaveData outWave = outAudio.get();
		for (int chan = 0; chan < inWave.nbChannels; chan++) {
			int source = chan ^ 1;
			if (source >= inWave.nbChannels)
				source = chan;
			System.arraycopy(inWave.data[source], 0, outWave.data[chan], 0, inWave.nbFrames);
		}
	}
}
