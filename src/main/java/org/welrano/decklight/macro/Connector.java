package org.welrano.decklight.macro;

import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

/**
 * Given by the graph to a macro so it can wire its parts into the graph it is being added to.
 */
public interface Connector {

	<T> void connect(OutputPort<? extends T> src, InputPort<T> dst);
}
