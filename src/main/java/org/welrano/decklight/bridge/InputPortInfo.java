package org.welrano.decklight.bridge;

/**
 * Description of an input port; default, minimum and maximum may each be null.
 */
public interface InputPortInfo extends PortInfo {

	Object getDefaultValue();

	Object getMinValue();

	Object getMaxValue();
}
