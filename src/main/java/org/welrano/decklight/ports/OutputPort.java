package org.welrano.decklight.ports;

import org.welrano.decklight.Port;

/**
 * An output port: holds the block or value its owner produced last. The engine clears the
 * modified flag before each cycle of the owner, so an output that is not written carries no news.
 */
public abstract class OutputPort<T> extends Port<T> {

	protected OutputPort(Class<T> type, String name, String description) {
		super(type, name, description);
	}

	/**
	 * The current value, or null before the first write and after clear().
	 */
	public T get() {
		return value;
	}

	public void clear() {
		this.value = null;
	}

	/**
	 * A manual output produces its data in fetch(), once per consumer request; it is asked again on
	 * every request.
	 */
	public boolean isManual() {
		return false;
	}

	/**
	 * Returns the data for one request of target; called by the engine once per request.
	 */
	protected T fetch(InputPort<? super T> target) {
		return value;
	}
}
