package org.welrano.decklight.ports;

/**
 * Clock input; the port is modified in the cycle of a tick.
 */
public class InClock extends InputPort<ClockData> {

	public InClock(String name, String description) {
		super(ClockData.class, name, description);
	}
}
