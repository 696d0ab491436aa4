/*
 * Typed WindowType input; unlike the data-block inputs, its constructor takes a default value,
 * which is passed to InputPort unchanged.
 */
package org.welrano.decklight.bouncelets.audio.ports;

import org.welrano.decklight.bouncelets.audio.base.WindowType;
import org.welrano.decklight.ports.InputPort;

/**
 * Input choosing a window type.
 */
public class InWindowType extends InputPort<WindowType> {

	public InWindowType(String name, String description, WindowType defaultValue) {
		super(WindowType.class, name, description, defaultValue);
	}
}
