/*
 * Each constructor ends in the same six-argument InputPort call, filling in non-structural and
 * null bounds where the caller leaves them out.
 */
package org.welrano.decklight.ports;

/**
 * Real-valued input; defaults to 0 without bounds.
 */
public class InDouble extends InputPort<Double> {

	public InDouble(String name, String description) {
		this(name, description, 0.0);
	}

	public InDouble(String name, String description, double defaultValue) {
		super(false, Double.class, name, description, defaultValue, null, null);
	}

	/**
	 * The bounds here are primitives, so once boxed they are never null, unlike the null bounds of
	 * the shorter forms.
	 */
	public InDouble(String name, String description, double defaultValue, double minValue, double maxValue) {
		this(false, name, description, defaultValue, minValue, maxValue);
	}

	/**
	 * structural marks a parameter that changes the data format.
	 */
	public InDouble(boolean structural, String name, String description, double defaultValue, double minValue, double maxValue) {
		super(structural, Double.class, name, description, defaultValue, minValue, maxValue);
	}
}
