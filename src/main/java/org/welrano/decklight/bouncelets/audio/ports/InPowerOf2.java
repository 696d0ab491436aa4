package org.welrano.decklight.bouncelets.audio.ports;

import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.ports.InputPort;

/**
 * Input for a power of two, e.g. a block size. structural marks parameters that change the data
 * format.
 */
public class InPowerOf2 extends InputPort<PowerOf2> {

	public InPowerOf2(boolean structural, String name, String description, PowerOf2 defaultValue) {
		super(structural, PowerOf2.class, name, description, defaultValue, null, null);
	}

	public InPowerOf2(boolean structural, String name, String description, PowerOf2 defaultValue, PowerOf2 minValue, PowerOf2 maxValue) {
		super(structural, PowerOf2.class, name, description, defaultValue, minValue, maxValue);
	}
}
