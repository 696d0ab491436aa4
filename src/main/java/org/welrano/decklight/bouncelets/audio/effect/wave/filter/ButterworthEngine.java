package org.welrano.decklight.bouncelets.audio.effect.wave.filter;

import org.welrano.decklight.bouncelets.audio.base.AudioConfig;

/**
 * One second-order Butterworth band-pass section with its own state, at the sample rate current
 * when it is created. Several can run in series for steeper skirts.
 */
public class ButterworthEngine {

	private final FilterEngine filter = new FilterEngine(1);

	private ButterworthEngine() {
	}

	/**
	 * Peak gain 1 at the geometric center, -3 dB at both edges. An upper edge at or above the
	 * Nyquist frequency is clamped below it.
	 */
	public static ButterworthEngine getBandpassFilter(double lowFreq, double highFreq) {
		ButterworthEngine result = new ButterworthEngine();
		result.filter.initButterworthBand(AudioConfig.getSampleRate(), lowFreq, highFreq);
		return result;
	}

	/**
	 * Filters buffer in place.
	 */
	public void processBand(float[] buffer) {
		filter.process(buffer, buffer);
	}
}
