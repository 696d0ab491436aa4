/*
 * Classifies spectrum bins by how irregularly their phase moves from frame to frame, keeping
 * per-bin history across calls. analyze updates each bin's last phase, its last phase step and two
 * running averages, then stores one flag per bin. process copies each bin whole into one of two
 * outputs and zeroes it in the other. analyze must come before process in each frame.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.filter;

import java.util.BitSet;

import org.welrano.common.math.Cmplx;
import org.welrano.common.math.FastMath;
import org.welrano.decklight.bouncelets.audio.AverageBuffer;

public class ShitExtractEngine {

	final int nbBins;
	final int length;
	private final float[] lastAngles;
	private final float[] lastFreq;
	private final AverageBuffer[] averages;
	private final AverageBuffer[] variances;
	private final BitSet isShit;

	/** Constructs sound Shit extraction engine */
	public ShitExtractEngine(int nbBins, int length) {
		this.nbBins = nbBins;
		this.length = length;
		this.lastAngles = new float[nbBins];
		this.lastFreq = new float[nbBins];
		this.averages = new AverageBuffer[nbBins];
		for (int i = 0; i < nbBins; ++i) {
			averages[i] = new AverageBuffer(length);
		}
		this.variances = new AverageBuffer[nbBins];
		for (int i = 0; i < nbBins; ++i) {
			variances[i] = new AverageBuffer(length);
		}
		this.isShit = new BitSet(nbBins);
	}

	/** Fills information needed to find which bins contains only Shit */
	public void analyze(Cmplx[] spectrum, float threshold) {
		// The spectrum must have exactly nbBins bins; any other length throws before any history
		// is changed.
		if (spectrum.length != nbBins) {
			throw new IllegalArgumentException();
		}
		for (int i = 0; i < nbBins; ++i) {
			// phase change speed
			float angle = spectrum[i].phi();
			float prev = lastAngles[i];
			lastAngles[i] = angle;
			float freq = (float) FastMath.wrap(angle - prev);
			// phase change acceleration
			prev = lastFreq[i];
			lastFreq[i] = freq;
			float diff = Math.abs((float) FastMath.wrap(freq - prev));
			// variation level
			averages[i].push(diff);
			float avg = averages[i].getAverage();
			// A steady phase advance per frame gives a diff near zero. Only bins whose phase
			// acceleration keeps straying from its own recent average build up a large variance,
			// and they are flagged once that variance exceeds the threshold.
			float variation = Math.abs(diff - avg);
			variances[i].push(variation);
			// now compare with threshold
			float variance = variances[i].getAverage();
			isShit.set(i, variance > threshold);
		}
	}

	/** Splits the spectrum into food and shit spectrums */
	public void process(Cmplx[] spectrum, Cmplx[] food, Cmplx[] shit) {
		for (int i = 0; i < nbBins; ++i) {
			if (isShit.get(i)) {
				food[i].set(0.0f, 0.0f);
				shit[i].set(spectrum[i]);
			} else {
				food[i].set(spectrum[i]);
				shit[i].set(0.0f, 0.0f);
			}
		}
	}
}
