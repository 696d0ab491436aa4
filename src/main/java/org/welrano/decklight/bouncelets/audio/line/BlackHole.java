package org.welrano.decklight.bouncelets.audio.line;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;

/**
 * A sink that discards its input; it makes the graph pull whatever feeds it.
 */
public class BlackHole extends Bouncelet {

	public InAudio inAudio = new InAudio("in", "Audio to discard");

	public BlackHole() {
		super("audio.line.black-hole", "Discards audio");
	}

	/**
	 * Nothing to do: the engine pulled the input before this call.
	 */
	@Override
	public void cycle() {
	}
}
