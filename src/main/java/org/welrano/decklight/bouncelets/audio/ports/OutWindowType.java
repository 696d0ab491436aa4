/*
 * Value output of a WindowType on ValueOutputPort; it adds nothing beyond the typed constructor.
 */
package org.welrano.decklight.bouncelets.audio.ports;

import org.welrano.decklight.bouncelets.audio.base.WindowType;
import org.welrano.decklight.ports.ValueOutputPort;

/**
 * Output of a window type.
 */
public class OutWindowType extends ValueOutputPort<WindowType> {

	public OutWindowType(String name, String description) {
		super(WindowType.class, name, description);
	}
}
