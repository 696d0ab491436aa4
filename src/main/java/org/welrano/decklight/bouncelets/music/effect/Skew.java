/*
 * Warps time inside each period so that the point the source reaches halfway through its period
 * moves earlier or later, while the start and end stay put. The strength port sets the center used
 * by a piecewise-linear map from the position in the period to source time. Only the begin and end
 * times are warped; the offset passes through unchanged.
 */
package org.welrano.decklight.bouncelets.music.effect;

import static java.lang.Math.floor;

import org.welrano.decklight.bouncelets.music.Tone;
import org.welrano.decklight.ports.InDouble;

public class Skew extends ToneEffect {

	public InDouble inStrength = new InDouble("strength", "Center displacement", 0, -1, 1);

	public Skew() {
		super("music.effect.skew", "Displace center");
	}

	private double strength;
	private double center;

	@Override
	protected boolean isModified() {
		return inStrength.isModified();
	}

	@Override
	protected void updateParameters() {
		strength = inStrength.read();
		// Maps strength -1..1 to a center of 0..1; strength 0 gives 0.5, the identity map.
		center = (strength + 1) / 2;
	}

	@Override
	protected Tone createTranform(Tone source) {
		return new ToneWrapper(this, source) {
			@Override
			public double getSample(double offTime, double begTime, double endTime) {

				return source.getSample(offTime, skew(begTime), skew(endTime));
			}
			private double skew(double time) {
				double period = source.getPeriod();
				// Times beyond one period are folded back into the first, so the result always
				// lies within one period.
				if (time > period) {
					time -= floor(time / period) * period;
				}

				double offset = time / period;

				double skewed;
				// With center 0.75, offset 0.375 maps to 0.25 and offset 0.75 maps to 0.5; the
				// part after the center is squeezed into the second half.
				if (offset < center) {
					skewed = offset * 0.5 / center;
				} else {
					skewed = (offset - center) * 0.5 / (1 - center) + 0.5;
				}

				return skewed * period;
			}
		};
	}
}
