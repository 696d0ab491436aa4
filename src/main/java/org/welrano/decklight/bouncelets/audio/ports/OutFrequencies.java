package org.welrano.decklight.bouncelets.audio.ports;

import org.welrano.decklight.bouncelets.audio.base.FrequenciesData;
import org.welrano.decklight.ports.OutputPort;

/**
 * Output of per-bin magnitude blocks. The port owns its block and reuses it from cycle to cycle.
 */
public class OutFrequencies extends OutputPort<FrequenciesData> {

	public OutFrequencies(String name, String description) {
		super(FrequenciesData.class, name, description);
	}

	/**
	 * Makes get() a block of the given shape, reallocated only when the shape changes, and marks
	 * the port as carrying a new block. Returns true when the block was reallocated.
	 */
	public boolean prepare(int nbChannels, int nbBins) {
		boolean changes = value == null || value.nbChannels != nbChannels || value.nbBins != nbBins;
		if (changes) {
			value = new FrequenciesData(nbChannels, nbBins);
		}
		modified = true;
		return changes;
	}
}
