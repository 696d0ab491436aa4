package org.welrano.decklight.macro;

import org.welrano.decklight.bouncelets.audio.convert.format.WaveToSpectrum;

/**
 * An effect with hidden wave-to-spectrum converters of its own, which must run with the same
 * window size and overlap as the converter feeding its main spectrum input.
 */
public interface GhostTwin {

	WaveToSpectrum[] getTwins();
}
