package org.welrano.decklight.bridge;

/**
 * Play state as seen by the client; the ordinal goes over OSC in both directions.
 */
public enum PlayState {
	STOP, PAUSE, PLAY
}
