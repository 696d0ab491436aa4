package org.welrano.decklight.bouncelets.audio.ports;

import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.ports.OutputPort;

/**
 * Output of audio wave blocks. The port owns its block and reuses it from cycle to cycle.
 */
public class OutAudio extends OutputPort<WaveData> {

	public OutAudio(String name, String description) {
		super(WaveData.class, name, description);
	}

	/**
	 * Makes get() a block of the given shape, reallocated only when the shape changes (the samples
	 * are not cleared), sets its windowing unless null, and marks the port as carrying a new
	 * block. Returns true when the block was reallocated.
	 */
	public boolean prepare(int nbChannels, int nbFrames, WindowInfo windowing) {
		boolean changes = value == null || value.nbChannels != nbChannels || value.nbFrames != nbFrames;
		if (changes) {
			value = new WaveData(nbChannels, nbFrames);
		}
		if (windowing != null) {
			value.windowing = windowing;
		}
		modified = true;
		return changes;
	}
}
