package org.welrano.decklight.bouncelets.audio.line;

import java.util.Arrays;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;

/**
 * A source of stereo silence, one block of the configured block size per cycle.
 */
public class Silence extends Bouncelet {

	public OutAudio outAudio = new OutAudio("out", "Silence");

	public Silence() {
		super("audio.line.silence", "Stereo silence");
	}

	@Override
	public boolean isSource() {
		return true;
	}

	@Override
	public void cycle() {
		outAudio.prepare(2, AudioConfig.blockSize(), null);
		for (float[] channel : outAudio.get().data)
			Arrays.fill(channel, 0f);
	}
}
