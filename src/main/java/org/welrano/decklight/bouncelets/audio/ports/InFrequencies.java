/*
 * Counterpart of OutFrequencies: both carry FrequenciesData blocks, so a Connector can join an
 * OutFrequencies to this port.
 */
package org.welrano.decklight.bouncelets.audio.ports;

import org.welrano.decklight.bouncelets.audio.base.FrequenciesData;
import org.welrano.decklight.ports.InputPort;

/**
 * Input of per-bin magnitude blocks.
 */
public class InFrequencies extends InputPort<FrequenciesData> {

	public InFrequencies(String name, String description) {
		super(FrequenciesData.class, name, description);
	}
}
