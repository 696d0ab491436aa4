package org.welrano.decklight.play;

/**
 * Play state of a Decklight graph.
 */
public enum PlayState {
	STOP, PAUSE, PLAY
}
