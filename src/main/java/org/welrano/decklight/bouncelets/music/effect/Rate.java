/*
 * Changes playback speed and pitch by scaling every time given to the source by one factor, and
 * divides the reported period by that same factor. The rate port is read into a field in
 * updateParameters and used live by the wrapper.
 */
package org.welrano.decklight.bouncelets.music.effect;

import org.welrano.decklight.bouncelets.music.Tone;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;

public class Rate extends ToneEffect {

	/**
	 * LOG2 scaling fits the range 0.01 to 100 in factors of two, where each doubling is an octave.
	 */
	public InDouble inRate = new InDouble("rate", "Rate at which the tone is played. 1=no change", 1, 0.01, 100);

	public Rate() {
		super("music.effect.rate", "Change the rate (relative frequency) of a tone");
		inRate.setScaleType(ScaleType.LOG2);
		inRate.setSkillType(SkillType.SIMPLIFIED);
	}

	private double timeRatio;

	@Override
	protected boolean isModified() {
		return inRate.isModified();
	}

	@Override
	protected void updateParameters() {
		timeRatio = inRate.read();
	}

	@Override
	protected Tone createTranform(Tone source) {
		return new ToneWrapper(this, source) {
			@Override
			public double getSample(double offTime, double begTime, double endTime) {
				// A rate of 2 reads the source twice as fast, an octave up.
				return source.getSample(offTime * timeRatio, begTime * timeRatio, endTime * timeRatio);
			}
			@Override
			public double getPeriod() {
				// The inherited getPeriod returns the source period, so a rate of 2 turns 0.01 s
				// into 0.005 s.
				return super.getPeriod() / timeRatio;
			}
		};
	}
}
