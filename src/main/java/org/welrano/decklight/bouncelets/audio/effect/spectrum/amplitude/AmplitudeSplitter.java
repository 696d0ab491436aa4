/*
 * Splits each channel's spectrum into two complementary outputs by a power threshold. Every bin
 * goes unchanged to exactly one of loud or soft and is zero in the other, so the two outputs add
 * back to the input.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.amplitude;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.bouncelets.audio.base.AudioExtractSpectrumBouncelet;
import org.welrano.decklight.bouncelets.audio.base.AudioMath;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;

public class AmplitudeSplitter extends AudioExtractSpectrumBouncelet {

	public InSpectrum inAudio = new InSpectrum("in", "Input audio spectrum");
	public InDouble inAmplitude = new InDouble("amp", "Split amplitude [dB]", -30, -100, 20);
	public OutSpectrum outLoud = new OutSpectrum("loud", "Loud frequencies");
	public OutSpectrum outSoft = new OutSpectrum("soft", "Soft frequencies");

	public AmplitudeSplitter() {
		super("audio.effect.spectrum.amplitude.ampsplit", "Split soft and loud frequencies");
		super.setSkillType(SkillType.ADVANCED);
		this.inAmplitude.setSkillType(SkillType.SIMPLIFIED);
	}

	@Override protected OutSpectrum getOutput1() { return outLoud; }
	@Override protected OutSpectrum getOutput2() { return outSoft; }

	private double powerAmp;

	@Override public void setup() {
		if (this.inAmplitude.isModified()) {
			// The dB threshold is converted to a power level only when it changes, so process can
			// compare it with powerMag directly.
			this.powerAmp = AudioMath.dbToPowerLevel(this.inAmplitude.read().doubleValue());
		}
	}

	@Override public void process(int chan, Cmplx[] input, Cmplx[] loud, Cmplx[] soft) {
		for (int i = 0; i < input.length; i++) {
			Cmplx bin = input[i];

			double powMag = bin.powerMag();
			// The test is strictly greater, so a bin exactly at the threshold goes to soft.
			if (powMag > this.powerAmp) {
				loud[i].set(bin);
				soft[i].set(0,0);
			} else {
				loud[i].set(0,0);
				soft[i].set(bin);
			}
		}
	}

}
