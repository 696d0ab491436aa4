package org.welrano.decklight;

import org.welrano.decklight.ports.InputPort;

/**
 * The scheduler a bouncelet pulls its inputs through during fullCycle.
 */
public interface FlowEngine {

	/**
	 * Gives port the next block of its source, cycling the source's bouncelet when needed. An
	 * unconnected port keeps its value.
	 */
	void requestData(InputPort<?> port);
}
