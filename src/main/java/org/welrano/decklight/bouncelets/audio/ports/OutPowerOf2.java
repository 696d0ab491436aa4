/*
 * Unlike the block outputs, it extends ValueOutputPort and defines no block-reuse prepare method
 * of its own.
 */
package org.welrano.decklight.bouncelets.audio.ports;

import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.ports.ValueOutputPort;

/**
 * Output for a power of two.
 */
public class OutPowerOf2 extends ValueOutputPort<PowerOf2> {

	public OutPowerOf2(String name, String description) {
		super(PowerOf2.class, name, description);
	}
}
