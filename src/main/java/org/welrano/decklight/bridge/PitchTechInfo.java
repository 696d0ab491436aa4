package org.welrano.decklight.bridge;

/**
 * Callbacks from the engine to the client side.
 */
public interface PitchTechInfo {

	void logMessage(LogMessage message);

	void playStateChanged(PlayState playState);

	/** isOutput is true for an output port. */
	void portValueChanged(int bounceletId, int portNum, boolean isOutput, Object value);
}
