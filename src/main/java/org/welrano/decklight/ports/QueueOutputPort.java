package org.welrano.decklight.ports;

import java.util.ArrayList;
import java.util.List;

/**
 * An output of events: the events written in the owner's cycle go to every connected queue
 * input. Clearing the modified flag, as the engine does before each cycle, drops them.
 */
public class QueueOutputPort<T> extends OutputPort<T> {

	final List<T> events = new ArrayList<>();

	public QueueOutputPort(Class<T> type, String name, String description) {
		super(type, name, description);
	}

	public void write(T value) {
		events.add(value);
		this.value = value;
		this.modified = true;
	}

	@Override
	public void setModified(boolean modified) {
		super.setModified(modified);
		if (!modified)
			events.clear();
	}

	@Override
	public void clear() {
		super.clear();
		events.clear();
	}
}
