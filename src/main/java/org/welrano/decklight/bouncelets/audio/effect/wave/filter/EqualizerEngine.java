package org.welrano.decklight.bouncelets.audio.effect.wave.filter;

/**
 * One channel of a band equalizer: the signal is baseGain times the input plus, for every band
 * filter, its sub-gain times that band. Gains are linear; the filters keep their state.
 */
public class EqualizerEngine {

	private final ButterworthEngine[] filters;
	private double[] gains;
	private double baseGain;

	public EqualizerEngine(ButterworthEngine[] filters, double[] gains, double baseGain) {
		this.filters = filters;
		this.gains = gains;
		this.baseGain = baseGain;
	}

	public void update(double baseGain, double[] gains) {
		this.baseGain = baseGain;
		this.gains = gains;
	}

	/**
	 * Writes band i into outputs[i], each holding its share baseGain / N of the plain input. The
	 * bands are scaled by N / 2 because BandMerger divides every band by that amount, so splitting
	 * then merging gives the equalised signal.
	 */
	public void split(float[] input, float[][] outputs) {
		int nbBands = filters.length;
		float scale = nbBands / 2f;
		float base = (float) (baseGain / nbBands);
		for (int b = 0; b < nbBands; b++) {
			float[] out = outputs[b];
			System.arraycopy(input, 0, out, 0, input.length);
			filters[b].processBand(out);
			float gain = (float) gains[b];
			for (int i = 0; i < out.length; i++)
				out[i] = (base * input[i] + gain * out[i]) * scale;
		}
	}
}
