package org.welrano.decklight;

/**
 * Kind of a message a graph reports to its GraphListeners.
 */
public enum GraphErrorType {
	Information, IllegalArgument, ServerError, DeviceError
}
