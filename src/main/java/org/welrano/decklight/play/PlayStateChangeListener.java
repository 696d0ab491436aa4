package org.welrano.decklight.play;

/**
 * Told of every play state change of a Decklight graph, on its engine thread.
 */
public interface PlayStateChangeListener {

	/**
	 * when is the server time in samples at which the change took effect.
	 */
	void playStateChanged(PlayState newState, long when);
}
