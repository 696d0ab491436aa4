/*
 * Splits a spectrum into noise and sinusoid outputs using a bitmap of noise bins computed by
 * NoiseExtractor. setup rebuilds the extractor when none exists, when the bin count changes or
 * when the threshold changes, and it forgets the last analysed source. process runs the analysis
 * only when the current source array differs from the last one, so every channel sharing a source
 * reuses a single result within one cycle.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.amplitude;

import java.util.BitSet;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.bouncelets.audio.base.AudioExtractSpectrumBouncelet;
import org.welrano.decklight.bouncelets.audio.base.AudioMath;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;

public class SinNoise3 extends AudioExtractSpectrumBouncelet {

	public InSpectrum inAudio = new InSpectrum("in", "Input audio spectrum");
	public InDouble inThreshold = new InDouble("threshold", "Sinusoids dominance over median [dB]", 10.0, 0.0, 60.0);

	public OutSpectrum outMelody = new OutSpectrum("sin", "Sinusoids");
	public OutSpectrum outNoise = new OutSpectrum("noise", "Noise");

	private NoiseExtractor engine;
	private transient Cmplx[] source;
	private transient BitSet noiseBins;

	public SinNoise3() {
		super("audio.effect.spectrum.amplitude.sin-noise3", "Split sinusoids and noise");
		super.setSkillType(SkillType.ADVANCED);
		inThreshold.setSkillType(SkillType.ADVANCED);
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
	protected void reset() {
		// Dropping the extractor forces the next setup to build a fresh one.
		engine = null;
		super.reset();
	}

	@Override
	protected void setup() {
		SpectrumData data = inAudio.peek();

		if (engine == null || engine.getNbBins() != data.nbBins || inThreshold.isModified()) {
			// The threshold is given in dB and the extractor receives it as a power ratio.
			float sinusThreshold = (float) AudioMath.dbToPowerLevel(inThreshold.read());
			engine = new NoiseExtractor(data.nbBins, sinusThreshold, 16f, 150f);
		}

		// Clearing the cached source here means the first process call of each cycle always
		// analyses again, even when the base class hands out the same array object as before.
		source = null;
		noiseBins = null;
	}

	@Override
	public void process(int chan, Cmplx[] input, Cmplx[] outNoise, Cmplx[] outMelody) {
		Cmplx[] curSrc = super.currentSource();

		// analyze each source spectrum only once per cycle
		if (curSrc != source) {
			noiseBins = engine.analyze(curSrc);
			source = curSrc;
		}

		for (int i = 0; i < input.length; i++) {
			// A set bit means noise; this is the reverse of a sinusoid bitmap.
			if (noiseBins.get(i)) {
				outNoise[i].set(input[i]);
				outMelody[i].clear();
			} else {
				outNoise[i].clear();
				outMelody[i].set(input[i]);
			}
		}
	}
}
