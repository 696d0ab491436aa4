package org.welrano.decklight.ports;

/**
 * Clock output; written on a tick, unmodified otherwise.
 */
public class OutClock extends ValueOutputPort<ClockData> {

	public OutClock(String name, String description) {
		super(ClockData.class, name, description);
	}
}
