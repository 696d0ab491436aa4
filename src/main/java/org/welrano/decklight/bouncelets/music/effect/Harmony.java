/*
 * Builds a harmonic series from a tone: harmonic i is the source played i+1 times faster, weighted
 * by a gain that the port in dB sets. updateParameters turns the changed dB levels into linear
 * gains and, from their sum, derives one correction factor. The wrapper then adds up the weighted
 * harmonics and applies that factor.
 */
package org.welrano.decklight.bouncelets.music.effect;

import org.welrano.decklight.bouncelets.audio.base.AudioMath;
import org.welrano.decklight.bouncelets.music.Tone;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;

public class Harmony extends ToneEffect {

	public InDouble inLevel0 = new InDouble("level0", "Level of base frequency", 0.0, -100, 20);
	public InDouble inLevel1 = new InDouble("level1", "Level of 1st harmonic", -12.0, -100, 20);
	public InDouble inLevel2 = new InDouble("level2", "Level of 2nd harmonic", -6.0, -100, 20);
	public InDouble inLevel3 = new InDouble("level3", "Level of 3rd harmonic", -24.0, -100, 20);
	public InDouble inLevel4 = new InDouble("level4", "Level of 4th harmonic", -12.0, -100, 20);
	public InDouble inLevel5 = new InDouble("level5", "Level of 5th harmonic", -36.0, -100, 20);
	public InDouble inLevel6 = new InDouble("level6", "Level of 6th harmonic", -18.0, -100, 20);
	public InDouble inLevel7 = new InDouble("level7", "Level of 7th harmonic", -48.0, -100, 20);

	/**
	 * Array order sets the harmonic number: index 0 is the base frequency and index 7 plays eight
	 * times faster.
	 */
	private InDouble[] inLevels = { inLevel0, inLevel1, inLevel2, inLevel3, inLevel4, inLevel5, inLevel6, inLevel7 };

	public Harmony() {
		super("music.effect.harmony", "Add up to 7 harmonics");
		for (int i = 0; i < 4; i++) inLevels[i].setSkillType(SkillType.SIMPLIFIED); // mark the most common ports
	}

	/**
	 * Linear gains, one for each port; an entry changes only when its own port reports a change.
	 */
	private double[] gains = new double[inLevels.length];

	/**
	 * A single factor for the whole mix, either 1 or 1/sum of the gains.
	 */
	private double correction = 0.0; // overflow correction

	@Override
	protected boolean isModified() {
		for (int i = 0; i < inLevels.length; i++) if (inLevels[i].isModified())
			return true;

		return false;
	}

	@Override
	protected void updateParameters() {
		for (int i = 0; i < gains.length; i++) {
			// Ports that are unchanged keep the gain they already had in the array.
			if (inLevels[i].isModified()) {
				double level = inLevels[i].read();
				gains[i] = AudioMath.dbToLevel(level);
			}
		}

		double sum = 0;
		for (int i = 0; i < gains.length; i++) sum += gains[i];

		// If the gains add up to 2, the correction is 0.5, so the mix stays within the peak of one
		// full-level source. A sum of 1 or less leaves the level as it is.
		if (sum > 1) {
			correction = 1 / sum;
		} else {
			correction = 1;
		}

	}

	@Override
	protected Tone createTranform(Tone source) {
		return new ToneWrapper(this, source) {
			@Override
			public double getSample(double offTime, double begTime, double endTime) {
				double result = 0;

				for (int i = 0; i < gains.length; i++) {
					// Multiplying time by i+1 turns the source into its (i+1)th partial: i=2 plays
					// three times faster.
					double mult = i + 1;
					double value = source.getSample(offTime * mult, begTime * mult, endTime * mult);
					result += value * gains[i];
				}

				return result * correction;
			}
		};
	}
}
