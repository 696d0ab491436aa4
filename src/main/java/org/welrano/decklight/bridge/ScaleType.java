package org.welrano.decklight.bridge;

/**
 * How a user interface slider maps a numeric port value. The ordinal goes over OSC; LINEAR is the default.
 */
public enum ScaleType {
	LINEAR, LOG2, CUBEROOT, CUBE
}
