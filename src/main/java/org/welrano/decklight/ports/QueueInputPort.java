package org.welrano.decklight.ports;

import java.util.ArrayDeque;

/**
 * An input of events: every value written, committed or received is queued, read() takes the
 * oldest one, and the port is modified while events are pending.
 */
public class QueueInputPort<T> extends InputPort<T> {

	private final ArrayDeque<T> queue = new ArrayDeque<>();

	public QueueInputPort(Class<T> type, String name, String description) {
		super(type, name, description);
	}

	@Override
	public boolean isModified() {
		return !queue.isEmpty();
	}

	@Override
	public T read() {
		return queue.poll();
	}

	@Override
	public T peek() {
		return queue.peek();
	}

	@Override
	public void write(T value) {
		queue.add(value);
	}

	@Override
	public void sourceChanged() {
		queue.clear();
	}

	/**
	 * Appends the events the source queued in its last cycle.
	 */
	@Override
	public void pull() {
		queue.addAll(((QueueOutputPort<? extends T>) getSource()).events);
	}
}
