/*
 * Output port carrying Boolean values, written like any other value output.
 */
package org.welrano.decklight.ports;

/**
 * Boolean output.
 */
public class OutBoolean extends ValueOutputPort<Boolean> {

	public OutBoolean(String name, String description) {
		super(Boolean.class, name, description);
	}
}
