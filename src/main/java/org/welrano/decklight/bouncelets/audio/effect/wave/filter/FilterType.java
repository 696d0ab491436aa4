package org.welrano.decklight.bouncelets.audio.effect.wave.filter;

/**
 * Design family of the wave filters.
 */
public enum FilterType {
	Butterworth
}
