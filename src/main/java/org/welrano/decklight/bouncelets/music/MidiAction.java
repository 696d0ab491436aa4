package org.welrano.decklight.bouncelets.music;

/**
 * The action of a midi event.
 */
public enum MidiAction {

	/** The note is pressed. */
	NOTE_ON,

	/** The note is released. */
	NOTE_OFF,

	/** The channel pressure. */
	CHANNEL_PRESSURE,

	/** The polyphonic pressure. */
	POLY_PRESSURE,

	/** The pitch bend. */
	PITCH_BEND,

	/** The control change. */
	CONTROL_CHANGE
}
