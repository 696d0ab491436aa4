/*
 * Mixes two input tones by adding their samples over the same time range. It has no parameters, so
 * only changes on the input tones rebuild the output.
 */
package org.welrano.decklight.bouncelets.music.effect;

import org.welrano.decklight.bouncelets.music.Tone;

public class AddTone extends DualToneEffect {

	public AddTone() {
		super("music.effect.add",
				"Add two tones");
	}

	@Override
	protected boolean isModified() {
		return false;
	}

	@Override
	protected void updateParameters() {
	}

	@Override
	protected Tone createTranform(final Tone source1, final Tone source2) {
		return new DualToneWrapper(this, source1, source2) {

			@Override
			public double getSample(double offTime, double begTime, double endTime) {
				// No scaling is applied, so two full-scale inputs can reach twice either peak (1.0
				// + 1.0 = 2.0).
				return source1.getSample(offTime, begTime, endTime) + source2.getSample(offTime, begTime, endTime);
			}
		};
	}

}
