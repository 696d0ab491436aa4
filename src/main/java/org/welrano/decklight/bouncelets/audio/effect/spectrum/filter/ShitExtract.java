/*
 * Splits a multi-channel spectrum into two outputs, bin by bin, using one classification shared by
 * all channels. Each cycle, setup rebuilds the engine and the mix buffer when sizes change.
 * Process then sums all channels into source, lets the engine analyze that mix against the
 * threshold, and has the engine route every channel's bins to either out.shit or out.food.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.filter;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;
import org.welrano.decklight.ports.InInt;

public class ShitExtract extends Bouncelet {

	public InSpectrum inAudio = new InSpectrum("in", "Input audio spectrum");
	public InDouble inThreshold = new InDouble("threshold", "Smell threshold", 0.4, 0.0, 1.0);
	public InInt inLength = new InInt("length", "Smell analysis length", 5, 1, 16);
	public OutSpectrum outShit = new OutSpectrum("out.shit", "Shit sounds");
	public OutSpectrum outFood = new OutSpectrum("out.food", "Food sounds");

	private Cmplx[] source;
	private ShitExtractEngine engine;
	private float threshold;

	public ShitExtract() {
		super("audio.effect.spectrum.filter.shit-x", "Extract shit from food");
		super.setSkillType(SkillType.ADVANCED);
		inThreshold.setSkillType(SkillType.SIMPLIFIED);
		inLength.setSkillType(SkillType.ADVANCED);
	}

	@Override
	public void cycle() {
		setup();
		process();
	}

	public void setup() {
		SpectrumData data = inAudio.peek();
		// A new engine starts with empty phase and average history, so changing the bin count or
		// the length restarts the analysis from scratch.
		if (engine == null || engine.nbBins != data.nbBins || inLength.isModified()) {
			engine = new ShitExtractEngine(data.nbBins, inLength.read());
		}
		if (source == null || source.length != data.nbBins) {
			source = Cmplx.newArray(data.nbBins);
		}
		if (inThreshold.isModified()) {
			threshold = (float) inThreshold.read().doubleValue();
		}
	}

	public void process() {
		SpectrumData input = inAudio.read();
		outFood.prepare(input);
		outShit.prepare(input);
		SpectrumData food = outFood.get();
		SpectrumData shit = outShit.get();
		input.fillSum(source);
		// analyze must run once per cycle before any process call, because process routes bins by
		// the flags that analyze has just stored.
		engine.analyze(source, threshold);
		for (int chan = 0; chan < input.nbChannels; ++chan) {
			engine.process(input.data[chan], food.data[chan], shit.data[chan]);
		}
	}
}
