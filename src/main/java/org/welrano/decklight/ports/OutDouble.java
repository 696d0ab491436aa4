/*
 * Output port carrying Double values, written like any other value output.
 */
package org.welrano.decklight.ports;

/**
 * Real-valued output.
 */
public class OutDouble extends ValueOutputPort<Double> {

	public OutDouble(String name, String description) {
		super(Double.class, name, description);
	}
}
