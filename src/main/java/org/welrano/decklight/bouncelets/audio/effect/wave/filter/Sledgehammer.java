package org.welrano.decklight.bouncelets.audio.effect.wave.filter;

/**
 * Heavy three band equalizer: DjEqualizer with three DjEngine stages in series, as JumboEqualizer
 * chains three Equalizers. Each stage applies a third of every dB level, so the band levels stay
 * as set while the band edges fall three times as steeply.
 */
public class Sledgehammer extends DjEqualizer {

	public Sledgehammer() {
		super("audio.effect.wave.filter.sledgehammer", "Three times as steep low, medium and high equalizer", 3);
	}
}
