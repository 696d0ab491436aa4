package org.welrano.decklight.ports;

/**
 * An output carrying single values; every consumer receives the same object.
 */
public class ValueOutputPort<T> extends OutputPort<T> {

	public ValueOutputPort(Class<T> type, String name, String description) {
		super(type, name, description);
	}

	public void write(T value) {
		this.value = value;
		this.modified = true;
	}
}
