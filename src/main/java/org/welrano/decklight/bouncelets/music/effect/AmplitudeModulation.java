/*
 * Multiplies two tones sample by sample, so the second tone shapes the loudness of the first. It
 * has no parameters, so only changes on the input tones rebuild the output.
 */
package org.welrano.decklight.bouncelets.music.effect;

import org.welrano.decklight.bouncelets.music.Tone;

public class AmplitudeModulation extends DualToneEffect {

	public AmplitudeModulation() {
		super("music.effect.am",
				"Amplitude modulation");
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
				// Both sources are sampled over the same interval, so 0.5 times -0.5 gives -0.25.
				return source1.getSample(offTime, begTime, endTime) * source2.getSample(offTime, begTime, endTime);
			}
		};
	}
}
