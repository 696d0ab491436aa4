package org.welrano.decklight.bouncelets.audio.effect.wave.filter;

import org.welrano.decklight.bouncelets.audio.base.AudioConfig;

/**
 * One channel of a three-band split, each band scaled by its linear level: a 4th-order Butterworth
 * low-pass at lowCut, a Butterworth band-pass from lowCut to highCut with skirts of the same
 * slope, and a 4th-order Butterworth high-pass at highCut. The sample rate is read when the engine
 * is built. A low cut at or above the high cut leaves the middle band silent.
 */
public class DjEngine {

	private final FilterEngine low = new FilterEngine(2);
	private final FilterEngine mid = new FilterEngine(4);
	private final FilterEngine high = new FilterEngine(2);

	private float lowLevel = 1, midLevel = 1, highLevel = 1;

	public DjEngine(double lowCut, double highCut) {
		double sampleRate = AudioConfig.getSampleRate();
		low.initButterworthLow(sampleRate, lowCut);
		mid.initButterworthBand(sampleRate, lowCut, highCut);
		high.initButterworthHigh(sampleRate, highCut);
	}

	public void setLowLevel(float level) {
		lowLevel = level;
	}

	public void setMidLevel(float level) {
		midLevel = level;
	}

	public void setHighLevel(float level) {
		highLevel = level;
	}

	public void split(float[] input, float[] low, float[] mid, float[] high) {
		filter(this.low, input, low, lowLevel);
		filter(this.mid, input, mid, midLevel);
		filter(this.high, input, high, highLevel);
	}

	private static void filter(FilterEngine filter, float[] input, float[] output, float level) {
		filter.process(input, output);
		for (int i = 0; i < output.length; i++)
			output[i] *= level;
	}
}
