/*
 * Output port carrying Integer values, written like any other value output.
 */
package org.welrano.decklight.ports;

/**
 * Integer output.
 */
public class OutInt extends ValueOutputPort<Integer> {

	public OutInt(String name, String description) {
		super(Integer.class, name, description);
	}
}
