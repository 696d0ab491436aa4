package org.welrano.decklight.ports;

/**
 * Integer input; defaults to 0 without bounds.
 */
public class InInt extends InputPort<Integer> {

	public InInt(String name, String description) {
		super(false, Integer.class, name, description, 0, null, null);
	}

	public InInt(String name, String description, int defaultValue, int minValue, int maxValue) {
		this(false, name, description, defaultValue, minValue, maxValue);
	}

	/**
	 * structural marks a parameter that changes the data format.
	 */
	public InInt(boolean structural, String name, String description, int defaultValue, int minValue, int maxValue) {
		super(structural, Integer.class, name, description, defaultValue, minValue, maxValue);
	}
}
