/*
 * Splits a spectrum into sinusoid and noise outputs by judging every bin against a sliding window
 * centred on it. The window width grows on a log frequency scale from the low range to the high
 * range. setup precomputes each bin's window start and stop, and process slides through them while
 * keeping a bag of window levels in step. For each bin a gate is taken at the chosen rank among
 * the window levels that survive the reject level, and the bin goes wholly to sinusoids if it
 * reaches that gate.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.amplitude;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.AudioExtractSpectrumBouncelet;
import org.welrano.decklight.bouncelets.audio.base.AudioMath;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;
import org.welrano.utils.ShaolinBag;

public class SinNoise2 extends AudioExtractSpectrumBouncelet {
	private static final double MIN_FREQ = 20;
	private static final double MAX_FREQ = 22000;

	public InSpectrum inAudio = new InSpectrum("in", "Input audio spectrum");
	public InDouble inRank = new InDouble("rank", "Gate rank", 0.3, 0.0, 1.0);
	public InDouble inThreshold = new InDouble("threshold", "Sinusoids threshold [dB]", 5.0, 0.0, 60.0);
	public InDouble inReject = new InDouble("reject", "Level of bins to ignore [dB]", -40.0, -100.0, -10.0);
	public InDouble inLowRange = new InDouble("low-range", "Lowest frequency's range [%]", 7.0, 1.0, 20.0);
	public InDouble inHighRange = new InDouble("high-range", "Highest frequency's range [bin]", 25.0, 10.0, 50.0);

	public OutSpectrum outNoise = new OutSpectrum("noise", "Noise");
	public OutSpectrum outMelody = new OutSpectrum("sin", "Sinusoids");

	/**
	 * Window width in bins for each bin index, rounded from the log interpolation.
	 */
	private int[] coverages;
	private int starts[];
	private int stops[];
	private float levels[];

	/**
	 * Holds the power levels inside the current window. The code treats it as sorted ascending,
	 * reading the maximum at the last index and ranks by position.
	 */
	private final ShaolinBag<Float> ranker = new ShaolinBag<>();

	public SinNoise2() {
		super("audio.effect.spectrum.amplitude.sin-noise2", "Split sinusoids and noise");
		super.setSkillType(SkillType.EXPERT);
	}

	@Override
	protected OutSpectrum getOutput1() {
		return outNoise;
	}

	@Override
	protected OutSpectrum getOutput2() {
		return outMelody;
	}

	@Override
	protected void setup() {
		SpectrumData data = inAudio.peek();

		if (coverages == null || coverages.length != data.nbBins || inLowRange.isModified() || inHighRange.isModified()) {
			double lowRange = inLowRange.read();
			double highRange = inHighRange.read();
			int nbBins = data.nbBins;
			coverages = new int[nbBins];
			for (int i = 0; i < coverages.length; i++) {
				double freq = (double) i * AudioConfig.getSampleRate() / nbBins;
				// The frequency is clamped to the 20 to 22000 span, so logRatio stays within 0 to
				// 1 and the width stays between the two ranges.
				if (freq < MIN_FREQ)
					freq = MIN_FREQ;
				else if (freq > MAX_FREQ)
					freq = MAX_FREQ;

				double logRatio = (Math.log(freq) - Math.log(MIN_FREQ)) / (Math.log(MAX_FREQ) - Math.log(MIN_FREQ));
				double cov = lowRange + (highRange - lowRange) * logRatio;
				coverages[i] = (int) (cov + .5);
			}

			starts = new int[nbBins];
			stops = new int[nbBins];
			for (int bin = 0; bin < nbBins; bin++) {
				// The window is centred on the bin and is exactly the coverage wide; with coverage
				// 7, bin 10 gets [7, 14).
				int startBin = bin - coverages[bin] / 2;
				int stopBin = bin + (coverages[bin] + 1) / 2;
				// A window that spills past either edge is shifted rather than cut, so its width
				// is kept. Bin 1 with coverage 7 would start at -2, so it becomes [0, 7).
				if (startBin < 0) {
					stopBin += -startBin;
					startBin = 0;
				} else if (stopBin > coverages.length) {
					startBin -= stopBin - coverages.length;
					stopBin = coverages.length;
				}

				starts[bin] = startBin;
				stops[bin] = stopBin;
			}
			levels = new float[nbBins];
		}
	}

	@Override
	public void process(int chan, Cmplx[] input, Cmplx[] noise, Cmplx[] melody) {
		double rank = inRank.read();
		float sinThreshold = (float) AudioMath.dbToPowerLevel(inThreshold.read());
		float rejectThreshold = (float) AudioMath.dbToPowerLevel(inReject.read());

		// levels is sized from nbBins in setup, so input must carry that many bins.
		for (int i = 0; i < input.length; i++) {
			levels[i] = input[i].powerMag();
		}

		ranker.clear();

		int prevStart = 0;
		int prevStop = 0;
		int lower = 0;
		for (int bin = 0; bin < input.length; bin++) {
			// Levels leaving the window are removed and entering ones added, so each level enters
			// and leaves the bag at most once per frame instead of rebuilding a window for every
			// bin.
			while (prevStart < starts[bin]) {
				ranker.remove(levels[prevStart++]);
			}
			while (prevStop < stops[bin]) {
				ranker.add(levels[prevStop++]);
			}

			float maxLevel = ranker.get(ranker.size() - 1);
			float rejectLevel = maxLevel * rejectThreshold;

			// lower is the index of the lowest ranked level at or above the reject level. It
			// carries over from the previous bin and is only adjusted, so after an update it may
			// point past shrunk data and must be clamped first.
			if (lower >= ranker.size()) {
				lower = ranker.size() - 1;
			}
			while (lower > 0 && ranker.get(lower - 1) >= rejectLevel) {
				--lower;
			}
			while (lower < ranker.size() && ranker.get(lower) < rejectLevel) {
				++lower;
			}
			// The rank applies only to the non-rejected part. With 9 levels, lower 3 and rank 0.3,
			// the index is (int)(0.3*5 + 0.5) + 3 = 5.
			int pivotIndex = (int) (rank * (ranker.size() - lower - 1) + 0.5) + lower;
			float pivotLevel = ranker.get(pivotIndex);
			pivotLevel *= sinThreshold;

			if (levels[bin] >= pivotLevel) {
				melody[bin].set(input[bin]);
				noise[bin].clear();
			} else {
				melody[bin].clear();
				noise[bin].set(input[bin]);
			}
		}
	}
}
