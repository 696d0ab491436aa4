package org.welrano.decklight.bouncelets.audio.base;

/**
 * The sample rates the audio configuration offers.
 */
public enum SampleRate {
	r44100(44100), r48000(48000);

	private final int value;

	private SampleRate(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}

	/**
	 * The constant whose value() is value, or null if there is none.
	 */
	public static SampleRate fromValue(int value) {
		for (SampleRate rate : values()) {
			if (rate.value == value)
				return rate;
		}
		return null;
	}
}
