package org.welrano.decklight.bouncelets.audio.effect.wave.filter;

import org.welrano.decklight.bouncelets.audio.base.AudioConfig;

/**
 * Butterworth highpass: LowpassFilter's ports and engines, designed as a highpass.
 */
public class HighpassFilter extends LowpassFilter {

	public HighpassFilter() {
		super("audio.effect.wave.filter.highpass", "Highpass filter");
	}

	@Override
	protected void init(FilterEngine engine) {
		engine.initButterworthHigh(AudioConfig.getSampleRate(), inFrequency.read());
	}
}
