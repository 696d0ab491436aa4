package org.welrano.decklight.bouncelets.audio.ports;

/**
 * A named set of parameter values for a bouncelet of type B (implemented by preset enums).
 */
public interface Presetter<B> {

	/**
	 * Sets the preset's values on bouncelet through setter.
	 */
	void apply(B bouncelet, PortValueSetter setter);
}
