package org.welrano.decklight.ports;

import org.welrano.decklight.Port;

/**
 * An input port: holds the value last written, committed or received from its source, and is
 * modified while that value is new to its owner. read() does not consume the value.
 */
public class InputPort<T> extends Port<T> {

	private final T defaultValue;
	private final T minValue;
	private final T maxValue;
	private OutputPort<? extends T> source;

	public InputPort(Class<T> type, String name, String description) {
		this(false, type, name, description, null, null, null);
	}

	public InputPort(Class<T> type, String name, String description, T defaultValue) {
		this(false, type, name, description, defaultValue, null, null);
	}

	/**
	 * structural marks parameters that change the data format (block sizes, channel counts); the
	 * engine treats all inputs alike, so it is not kept. A new port is modified for its owner's
	 * first cycle.
	 */
	protected InputPort(boolean structural, Class<T> type, String name, String description, T defaultValue, T minValue, T maxValue) {
		super(type, name, description);
		this.defaultValue = defaultValue;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.value = defaultValue;
		this.modified = true;
	}

	public T read() {
		return value;
	}

	public T peek() {
		return value;
	}

	/**
	 * Sets the value at once, without waiting for a commit.
	 */
	public void write(T value) {
		this.value = value;
		this.modified = true;
	}

	public T getDefaultValue() {
		return defaultValue;
	}

	public T getMinValue() {
		return minValue;
	}

	public T getMaxValue() {
		return maxValue;
	}

	public boolean isConnected() {
		return source != null;
	}

	public OutputPort<? extends T> getSource() {
		return source;
	}

	/**
	 * Called by the engine when the port is connected or disconnected: the port goes back to its
	 * default value, marked modified. Override to keep the current value.
	 */
	public void sourceChanged() {
		this.value = defaultValue;
		this.modified = true;
	}

	/**
	 * Engine side: links this input to src (null unlinks). Use Decklight.addConnection instead.
	 */
	public void setSource(OutputPort<? extends T> src) {
		this.source = src;
	}

	/**
	 * Engine side: takes the source's current block (through its fetch) and ORs in its modified
	 * flag. A null block (nothing produced yet) leaves the port unchanged.
	 */
	public void pull() {
		T v = source.fetch(this);
		if (v != null) {
			this.value = v;
			this.modified |= source.isModified();
		}
	}
}
