/*
 * Plays a tone faster or slower by a ratio of two integer ports. Every sample time is multiplied
 * by the ratio and the reported period is divided by it.
 */
package org.welrano.decklight.bouncelets.music.effect;

import org.welrano.decklight.bouncelets.music.Tone;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InInt;

public class FractionRate extends ToneEffect {

	public InInt inNumerator = new InInt("num", "Numerator of fractional ratio", 10, 1, 200);
	public InInt inDenominator = new InInt("denom", "Denominator of fractional ratio", 10, 1, 200);

	private double ratio;

	public FractionRate() {
		super("music.effect.frate",
				"Change the rate of a tone by a fractional ratio");
		inNumerator.setSkillType(SkillType.SIMPLIFIED);
		inDenominator.setSkillType(SkillType.SIMPLIFIED);
	}

	@Override
	protected boolean isModified() {
		if (inNumerator.isModified() || inDenominator.isModified()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void updateParameters() {
		// The cast avoids integer division, so 3/2 yields 1.5, not 1. The denominator port's
		// declared minimum is 1.
		ratio = inNumerator.read() / (double)inDenominator.read();
	}

	@Override
	protected Tone createTranform(Tone source) {
		return new ToneWrapper(this, source) {
			@Override
			public double getSample(double offTime, double begTime, double endTime) {
				return source.getSample(offTime * ratio, begTime * ratio, endTime * ratio);
			}

			@Override
			public double getPeriod() {
				// Ratio 2 reads the source twice as fast, so a period of 0.01 becomes 0.005.
				return super.getPeriod() / ratio;
			}
		};
	}

}
