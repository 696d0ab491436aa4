/*
 * Marks the bins around the peaks of a multichannel spectrum in a BitSet. process sums each bin's
 * power over all channels and keeps the bins that getPeakSeparation scores above 0. It ranks them
 * by score with ShellSort, and for the first maxNbPeaks ranks it sets the peak bin plus the
 * neighbours below it, at most five per side. All buffers are sized nbBins once and reused.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.filter;

import java.util.BitSet;

import org.welrano.common.math.Cmplx;
import org.welrano.common.math.ShellSort;

public class MelodyExtractor {
	private final int nbBins;
	private final int maxNbPeaks;
	private final float separationRatio;
	private final float dominationRatio;
	private final int minBin;
	private final float[] powerMags;
	private final int[] peakBinNums;
	private final float[] peakMags;
	private final float[] peakSeparation;
	private int nbPeaks;
	private final int[] sortedIndexes;
	private final BitSet extractedBins;

	public MelodyExtractor(int nbBins, int maxNbPeaks, float separationRatio, float dominationRatio, int minBin) {
		this.nbBins = nbBins;
		this.maxNbPeaks = maxNbPeaks;
		this.separationRatio = separationRatio;
		this.dominationRatio = dominationRatio;
		this.minBin = minBin;

		this.powerMags = new float[nbBins];
		this.peakBinNums = new int[nbBins];
		this.peakMags = new float[nbBins];
		this.peakSeparation = new float[nbBins];
		this.sortedIndexes = new int[nbBins];
		this.extractedBins = new BitSet(nbBins);
	}

	/**
	 * audio needs at least one channel of at least nbBins values. The returned BitSet is the same
	 * instance on every call and is cleared on the next call, so callers must copy it to keep it.
	 */
	public BitSet process(Cmplx[][] audio) {
		float avgMag = 0;

		for (int i = 0; i < nbBins; i++)
			powerMags[i] = audio[0][i].powerMag();

		for (int chan = 1; chan < audio.length; chan++)
			for (int i = 0; i < nbBins; i++)
				powerMags[i] += audio[chan][i].powerMag();

		for (int i = 0; i < nbBins; i++)
			avgMag += powerMags[i];
		avgMag /= nbBins;

		nbPeaks = 0;
		for (int i = minBin; i < nbBins; i++) {
			float separation = getPeakSeparation(i, avgMag);
			if (separation > 0) {
				peakBinNums[nbPeaks] = i;
				peakSeparation[nbPeaks] = separation;
				peakMags[nbPeaks] = getPowerMag(i);
				nbPeaks++;
			}
		}

		for (int i = 0; i < nbPeaks; i++) {
			sortedIndexes[i] = i;
		}
		ShellSort.sort(sortedIndexes, peakSeparation, nbPeaks);

		int maxCount = Math.min(maxNbPeaks, nbPeaks);
		extractedBins.clear();
		for (int rank = 0; rank < maxCount; rank++) {
			int peakNum = sortedIndexes[rank];
			int peakBin = peakBinNums[peakNum];
			float peakMag = peakMags[peakNum];
			int startBin = peakBin;
			int stopBin = startBin;
			// For example, a peak at bin 20 with bins 19 and 18 lower and bin 17 higher gives
			// startBin 18; one range never covers more than 11 bins.
			while (startBin > 0 && peakBin - startBin < 5 && peakMag > getPowerMag(startBin - 1))
				startBin--;
			while (stopBin < nbBins - 1 && stopBin - peakBin < 5 && peakMag > getPowerMag(stopBin + 1))
				stopBin++;
			extractedBins.set(startBin, stopBin + 1);
		}

		return extractedBins;
	}

	/**
	 * Nonzero only when the bin is a local maximum (above the previous bin, not below the next),
	 * is at least dominationRatio times the average, and beats separationRatio against some bin
	 * within 7 on both sides; the score is the largest such ratio. Out-of-range bins read 0, so a
	 * positive peak near an edge divides by zero and scores Infinity.
	 */
	private float getPeakSeparation(int index, float avgMag) {
		float current = getPowerMag(index);
		float prev = getPowerMag(index - 1);
		float next = getPowerMag(index + 1);
		if (current <= prev || current < next)
			return 0;
		if (current < avgMag * dominationRatio)
			return 0;
		boolean prevOk = false;
		boolean nextOk = false;
		float result = 0;
		for (int i = 1; i <= 7; i++) {
			float magPrev = getPowerMag(index - i);
			float sepPrev = current / magPrev;
			if (sepPrev > separationRatio) {
				prevOk = true;
				if (sepPrev > result)
					result = sepPrev;
			}

			float magNext = getPowerMag(index + i);
			float sepNext = current / magNext;
			if (sepNext > separationRatio) {
				nextOk = true;
				if (sepNext > result)
					result = sepNext;
			}
		}
		if (prevOk && nextOk)
			return result;
		else
			return 0;
	}

	private float getPowerMag(int index) {
		if (index >= 0 && index < powerMags.length)
			return powerMags[index];
		else
			return 0;
	}
}
