/*
 * Classifies each bin of a spectrum as noise or sinusoidal. analyze ranks the bin powers within
 * NB_BANDS overlapping, roughly logarithmic bands, scores each bin's sinusness from its rank
 * relative to a pivot near the band median, and blends the scores with Hann-shaped band windows. A
 * bias then pushes low bins toward sinusoidal and top bins toward noise. Working arrays are reused
 * across calls.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.amplitude;

import java.util.Arrays;
import java.util.BitSet;

import org.welrano.common.dsp.Windows;
import org.welrano.common.math.Cmplx;
import org.welrano.common.math.ShellSort;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;

public class NoiseExtractor {
	private static final int NB_BANDS = 15;
	private static final int OVERLAP = 3;
	private static final int MIN_SPAN = 5;
	private static final double UPPER_LOW = AudioConfig.MAX_FREQUENCY;
	private static final double UPPER_UP  = AudioConfig.MAX_FREQUENCY;

	private final int nbBins;
	private final float sinusThreshold;
	private final int[] bounds;
	private final float[] levels;
	private final int[] bandIndexes;
	private final float[] bandLevels;
	private final float[] sinusness;
	private final float[][] windows;
	private final float[] invWindow;
	private final float[] biasWindow;
	private final BitSet noiseBins;

	public NoiseExtractor(int nbBins, float sinusThreshold, float lowerLow, float lowerUp) {
		this.nbBins = nbBins;
		this.sinusThreshold = sinusThreshold;

		// Allocate working memory
		this.levels = new float[nbBins];
		this.bandIndexes = new int[nbBins];
		this.bandLevels = new float[nbBins];
		this.sinusness = new float[nbBins];
		this.noiseBins = new BitSet(nbBins);

		// Compute frequency band boundaries
		int nbBounds = NB_BANDS + OVERLAP - 1;
		this.bounds = new int[nbBounds];
		int prevBin = 0;
		for (int i = 0; i < nbBounds; i++) {
			// Bounds grow geometrically toward nbBins, each at least MIN_SPAN past the previous
			// one; for example, with 513 bins the first raw values 1, 2 and 3 are raised to 5, 10
			// and 15.
			int bin = (int)(Math.exp(Math.log(nbBins) * (i+1) / nbBounds) + 0.5);
			if (bin < prevBin + MIN_SPAN) {
				bin = prevBin + MIN_SPAN;
			}
			this.bounds[i] = bin;
			prevBin = bin;
		}

		// Build band windows
		this.windows = new float[NB_BANDS][];
		for (int b = 0; b < NB_BANDS; b++) {
			int lower = (b == 0) ? 0 : bounds[b-1];
			int upper = bounds[b+OVERLAP-1];
			int length = upper - lower;
			windows[b] = new float[length];
			Windows.fillWindow(windows[b], length, Windows.HannCoefs);
			if (b == 0) {
				// Flattening the outer half of the first and last windows keeps the edge bins
				// fully weighted, since fewer bands cover them.
				Arrays.fill(windows[b], 0, length/2, 1);
			} else if (b == NB_BANDS-1) {
				Arrays.fill(windows[b], length/2, length, 1);
			}
		}

		// Build inverse window
		this.invWindow = new float[nbBins];
		for (int i = 0; i < nbBins; i++) {
			for (int b = 0; b < NB_BANDS; b++) {
				int lower = (b == 0) ? 0 : bounds[b-1];
				int upper = bounds[b+OVERLAP-1];
				if (i < lower || i >= upper) continue;
				this.invWindow[i] += windows[b][i - lower];
			}
		}
		for (int i = 0; i < nbBins; i++) {
			// The reciprocal of the summed window weights turns the accumulated scores into a
			// weighted average between 0 and 1.
			this.invWindow[i] = 1/this.invWindow[i];
		}

		// Build biasing window
		this.biasWindow = new float[nbBins];
		int blockSize = (nbBins-1)*2;
		// A real FFT of 2*(nbBins-1) samples sets the bin spacing; for example, 513 bins at 44100
		// Hz map 1000 Hz to bin 23.
		double freqToBin = (double)blockSize / AudioConfig.getSampleRate();
		int lowlow = (int)(lowerLow * freqToBin);
		int lowupp = (int)(lowerUp  * freqToBin + 0.5);
		int upplow = (int)(UPPER_LOW * freqToBin);
		int uppupp = (int)(UPPER_UP  * freqToBin + 0.5);
		for (int i = 0; i < nbBins; i++) {
			if (i < lowlow) {
				this.biasWindow[i] = 1;
			} else if (i < lowupp) {
				this.biasWindow[i] = 1 - (float)(i - lowlow) / (lowupp - lowlow);
			} else if (i >= uppupp) {
				this.biasWindow[i] = -1;
			} else if (i >= upplow) {
				this.biasWindow[i] = 0 - (float)(i - upplow) / (uppupp - upplow);
			}
		}
	}

	public int getNbBins() {
		return nbBins;
	}

	public BitSet analyze(Cmplx[] source) {
		if (source.length != this.nbBins) {
			throw new IllegalArgumentException();
		}

		// Reset
		Arrays.fill(this.sinusness, 0);
		this.noiseBins.clear();

		// Compute power levels
		for (int i = 0; i < this.nbBins; i++) {
			this.levels[i] = source[i].powerMag();
		}

		// Process each band
		for (int band = 0; band < NB_BANDS; band++) {
			int lower = (band == 0) ? 0 : bounds[band-1];
			int upper = bounds[band+OVERLAP-1];
			int count = 0;
			for (int i = lower; i < upper; i++) {
				this.bandIndexes[count] = i - lower;
				this.bandLevels[count++] = this.levels[i];
			}
			ShellSort.sort(this.bandIndexes, this.bandLevels, count);

			// Pivot: walk down from the median while below threshold*median
			float pivotLevel = this.bandLevels[this.bandIndexes[count/2]];
			pivotLevel *= this.sinusThreshold;
			int pos = count/2;
			// Stops at the first rank at or below the median whose level is not below threshold
			// times the median, or at 0, so pivotRank is at most 0.5.
			while (pos > 0 && this.bandLevels[this.bandIndexes[pos]] < pivotLevel) {
				pos--;
			}
			float pivotRank = (float)pos/count;

			// Compute sinusness
			for (int i = 0; i < count; i++) {
				float rank = (float)i / (count-1);
				assert (rank >= 0 && rank <= 1);
				// Maps rank 0 to 0, pivotRank to 0.5 and the top rank to 1; after the inversion
				// below, ranks under the pivot score above 0.5.
				if (rank < pivotRank || pivotRank == 1) {
					// Within noise
					rank = 0.5f * rank / pivotRank;
				} else {
					// Outside noise distribution
					rank = 0.5f + 0.5f * (rank - pivotRank) / (1 - pivotRank);
				}
				rank = 1 - rank;
				int binNum = this.bandIndexes[i] + lower;

				this.sinusness[binNum] += rank * this.windows[band][binNum-lower];
			}
		}

		for (int i = 0; i < this.nbBins; i++) {
			// A set bit marks noise. The returned BitSet is the shared field, so the next call
			// overwrites it.
			if (this.sinusness[i] * this.invWindow[i] + this.biasWindow[i] > 0.5f) {
				this.noiseBins.clear(i);
			} else {
				this.noiseBins.set(i);
			}
		}

		return this.noiseBins;
	}

}
