/*
 * Amplifies a tone and then hard-clips it to a symmetric limit. Gain and limit are read from their
 * ports in updateParameters, and the wrapper uses them on every sample.
 */
package org.welrano.decklight.bouncelets.music.effect;

import org.welrano.decklight.bouncelets.music.Tone;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;

public class Saturate extends ToneEffect {

	public InDouble inLevel = new InDouble("level", "Amplification", 1, 0, 10);

	public InDouble inClip = new InDouble("clip", "Clipping level", 1, 0, 1);

	public Saturate() {
		super("music.effect.saturate", "Amplification with clipping");
		inLevel.setSkillType(SkillType.SIMPLIFIED);
		inClip.setSkillType(SkillType.NORMAL);
	}

	private double level;

	private double clip;

	@Override
	protected boolean isModified() {
		if (inLevel.isModified() || inClip.isModified()) return true;
		return false;
	}

	@Override
	protected void updateParameters() {
		level = inLevel.read();
		clip = inClip.read();
	}

	@Override
	protected Tone createTranform(Tone source) {
		return new ToneWrapper(this, source) {
			@Override
			public double getSample(double offTime, double begTime, double endTime) {
				// Gain comes before clipping, so a gain above 1 pushes peaks into the limit.
				double sample = source.getSample(offTime, begTime, endTime) * level;

				// With gain 2 and clip 0.5, a sample of 0.4 becomes 0.8 and returns 0.5; -0.4
				// returns -0.5.
				if (sample < -clip) return -clip;
				if (sample > clip) return clip;
				return sample;
			}
		};
	}
}
