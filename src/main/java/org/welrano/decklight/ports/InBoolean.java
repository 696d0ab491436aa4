package org.welrano.decklight.ports;

/**
 * Boolean input.
 */
public class InBoolean extends InputPort<Boolean> {

	public InBoolean(String name, String description, boolean defaultValue) {
		this(false, name, description, defaultValue);
	}

	/**
	 * structural marks a parameter that changes the data format.
	 */
	public InBoolean(boolean structural, String name, String description, boolean defaultValue) {
		super(structural, Boolean.class, name, description, defaultValue, null, null);
	}
}
