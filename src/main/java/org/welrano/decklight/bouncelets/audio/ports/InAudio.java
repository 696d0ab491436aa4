/*
 * Pairs with OutAudio: both carry WaveData, so a Connector can link one to the other.
 */
package org.welrano.decklight.bouncelets.audio.ports;

import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.ports.InputPort;

/**
 * Input of audio wave blocks.
 */
public class InAudio extends InputPort<WaveData> {

	public InAudio(String name, String description) {
		// The class token sets the port's value type.
		super(WaveData.class, name, description);
	}
}
