/*
 * Splits each spectrum into a rhythm part and a rest part, bin by bin. For every bin it compares
 * the current level with a per-bin minimum average tracked by one BeatExtractEngine per channel,
 * and turns that ratio into decibels. It keeps the lowest value among the bin and its neighbours,
 * then averages across a band of bins. The whole bin goes to the rhythm output when that average
 * reaches the gate, or to the rest output otherwise. setup rebuilds the engines when the input
 * shape or the time parameters change, while the averaging span and the gate are read on every
 * call.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.time;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.bouncelets.audio.base.AudioExtractSpectrumBouncelet;
import org.welrano.decklight.bouncelets.audio.base.AudioMath;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;
import org.welrano.decklight.ports.InInt;
import org.welrano.utils.Log;

public class RhythmExtract extends AudioExtractSpectrumBouncelet {
	public InSpectrum inAudio = new InSpectrum("in", "Input audio spectrum");
	public InDouble inThreshold = new InDouble("threshold", "Duration threshold [s]", 0.1, 0.001, 10);
	public InDouble inSmoothing = new InDouble("smoothing", "Smoothing duration [s]", 0.03, 0.0001, 0.1);
	public InInt inAvgSpan = new InInt("avgspan", "Averaging [bins]", 20, 0, 50);
	public InDouble inGate = new InDouble("gate", "Cut gate level [dB]", 7, 0, 20);

	public OutSpectrum outRhythm = new OutSpectrum("rhythm", "Rhythm");
	public OutSpectrum outRest = new OutSpectrum("rest", "Rest");

	/**
	 * One engine per channel, indexed by the chan argument of process.
	 */
	private BeatExtractEngine[] states;
	/**
	 * Scratch buffers sized to the bin count and shared by all channels. process fills them
	 * completely for one channel before reading them, so no values carry over between channels.
	 */
	private float[] mountains;
	private float[] shadow;
	private int nbBins;

	public RhythmExtract() {
		super("audio.effect.spectrum.time.rhythm-x", "Extract rhythmics");

		super.setSkillType(SkillType.ADVANCED);

		inThreshold.setScaleType(ScaleType.LOG2);
		inSmoothing.setScaleType(ScaleType.LOG2);
		inAvgSpan.setScaleType(ScaleType.CUBE);

		inThreshold.setSkillType(SkillType.ADVANCED);
		inSmoothing.setSkillType(SkillType.ADVANCED);
		inAvgSpan.setSkillType(SkillType.ADVANCED);
	}

	@Override
	protected OutSpectrum getOutput1() {
		return outRhythm;
	}

	@Override
	protected OutSpectrum getOutput2() {
		return outRest;
	}

	protected BeatExtractEngine[] createStates(int nbChans) {
		SpectrumData audio = inAudio.peek();

		nbBins = audio.nbBins;

		// Seconds become a count of spectra by dividing by the duration of one spectrum and
		// rounding. With the default 0.1 s threshold and 0.01 s spectra this gives 10, and the
		// 0.03 s smoothing gives 3. Counts that round to zero are raised to 1.
		int length = (int)(inThreshold.read() / audio.getRealDuration() + 0.5);
		if (0 >= length) length = 1;

		int avgLength = (int)(inSmoothing.read() / audio.getRealDuration() + 0.5);
		if (0 >= avgLength) avgLength = 1;

		Log.debug("Length={0}; Avg Length={1}", length, avgLength);

		BeatExtractEngine[] result = new BeatExtractEngine[nbChans];
		for(int i=0; i<nbChans; i++) {
			result[i] = new BeatExtractEngine(audio.nbBins, length, avgLength);
		}

		mountains = new float[audio.nbBins];
		shadow = new float[audio.nbBins];

		return result;
	}

	@Override
	protected void setup() {
		SpectrumData audio = inAudio.peek();

		// inAvgSpan and inGate are not checked because process reads them fresh each time, so they
		// need no new engines.
		if ((null == states)
				|| (states.length != audio.nbChannels)
				|| (nbBins != audio.nbBins)
				|| inThreshold.isModified()
				|| inSmoothing.isModified())
		{
			states = createStates(audio.nbChannels);
		}
	}

	@Override
	public void process(int chan, Cmplx[] input, Cmplx[] outRhythm, Cmplx[] outRest) {
		// 0) Push the spectrum and compute the roughness of each bin, in dB,
		// taking the lowest value among the bin and its direct neighbors

		BeatExtractEngine engine = states[chan];

		// The engine receives the spectrum before any query, so the minimum averages used below
		// already include it.
		engine.push(input);

		for(int i=0; i<input.length; i++) {
			float level = input[i].magApprox();
			// Each neighbour's roughness reuses this bin's level and swaps in only the neighbour's
			// minimum average; the smallest of the three values wins.
			float roughness = getRoughness(engine, level, i);

			if (i > 0) {
			    float roughnessPrev = getRoughness(engine, level, i-1);
			    if (roughnessPrev < roughness) roughness = roughnessPrev;
			}
			if (i < (input.length - 1)) {
			    float roughnessNext = getRoughness(engine, level, i+1);
			    if (roughnessNext < roughness) roughness = roughnessNext;
			}

			mountains[i] = (float)AudioMath.levelToDb0(roughness);
		}

		// 1) Average the roughness over a frequency neighborhood

		int avgSpan = inAvgSpan.read();

		float sum = 0;
		// The running sum starts with the 2 * avgSpan values to the left of bin 0's window. Each
		// pass adds the value entering on the right, stores the mean over 2 * avgSpan + 1 bins,
		// and drops the value leaving on the left. With avgSpan 2 the window holds 5 bins and
		// correction is 0.2; avgSpan 0 simply copies mountains.
		for(int i=-avgSpan; i<avgSpan; i++) {
		    sum += pick(i);
		}

		float correction = 1f / (avgSpan * 2 + 1);
		for(int i=0; i<input.length; i++) {
		    sum += pick(i + avgSpan);

		    shadow[i] = sum * correction;

		    sum -= pick(i - avgSpan);
		}

		// 2) Distribute the results in Rhythm and Rest

		float gate = (float)(double)inGate.read();

		// Each bin goes whole to one output: below the gate in dB it is rest, otherwise rhythm.
		// One side always gets the input and the other is cleared, so the two outputs add up to
		// the input.
		for(int i=0; i<input.length; i++) {
			float level = shadow[i];
			if (level < gate) {
				outRhythm[i].clear();
				outRest[i].set(input[i]);
			} else {
				outRhythm[i].set(input[i]);
				outRest[i].clear();
			}
		}
	}

	private float getRoughness(BeatExtractEngine engine, float level, int binNum) {
		float minAvg = engine.getMinAvgLevel(binNum);
		// The result is at least 1. When the level does not exceed the minimum average, or that
		// average is zero, 1 is returned, which also avoids a division by zero.
		if ((level > minAvg) && (0 != minAvg)) return level / minAvg; else return 1;
	}

	// Reads a bin, mirroring indices outside the spectrum
	private float pick(int index) {
	    // Negative indices reflect without repeating bin 0, so -2 reads bin 2. Indices past the
	    // end repeat the last bin, so nbBins reads bin nbBins - 1.
	    if (index < 0) return mountains[-index];
	    if (index >= nbBins) return mountains[nbBins * 2 - index - 1];
	    return mountains[index];
	}
}
