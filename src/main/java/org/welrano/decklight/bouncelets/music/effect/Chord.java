/*
 * Mixes a tone with up to seven time-scaled copies of itself, each set by a ratio and a decibel
 * level. Any change to a level or ratio port makes updateParameters re-read them all, convert the
 * levels to linear gains and derive a correction factor that scales the mix down when the gains
 * add up to more than 1. The wrapper sums the main read and the scaled reads, then applies that
 * factor. Its period is stretched so that it covers the enabled copies together.
 */
package org.welrano.decklight.bouncelets.music.effect;

import org.welrano.decklight.bouncelets.audio.base.AudioMath;
import org.welrano.decklight.bouncelets.music.Tone;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;

public class Chord extends ToneEffect {

	public InDouble inLevel0 = new InDouble("level0", "Main tone level", 0, -100, 20);
	public InDouble inRatio1 = new InDouble("ratio1", "First ratio", 1.25, 0.25, 4);
	public InDouble inLevel1 = new InDouble("level1", "First level [dB]", -5, -100, 20);
	public InDouble inRatio2 = new InDouble("ratio2", "Second ratio", 1.5, 0.25, 4);
	public InDouble inLevel2 = new InDouble("level2", "First level [dB]", -10, -100, 20);
	public InDouble inRatio3 = new InDouble("ratio3", "Third ratio", 2.0, 0.25, 4);
	public InDouble inLevel3 = new InDouble("level3", "First level [dB]", -100, -100, 20);
	public InDouble inRatio4 = new InDouble("ratio4", "Fourth ratio", 0.8, 0.25, 4);
	public InDouble inLevel4 = new InDouble("level4", "First level [dB]", -100, -100, 20);
	public InDouble inRatio5 = new InDouble("ratio5", "Fifth ratio", 4 / 3.0,0.25, 4);
	public InDouble inLevel5 = new InDouble("level5", "First level [dB]", -100, -100, 20);
	public InDouble inRatio6 = new InDouble("ratio6", "Sixth ratio", 0.75, 0.25, 4);
	public InDouble inLevel6 = new InDouble("level6", "First level [dB]", -100, -100, 20);
	public InDouble inRatio7 = new InDouble("ratio7", "Seventh ratio", 16 / 9.0,0.25, 4);
	public InDouble inLevel7 = new InDouble("level7", "First level [dB]", -100, -100, 20);
	
	/**
	 * Index i pairs with the same index in inLevels, ratios and levels. The main tone's level,
	 * inLevel0, stays outside these arrays.
	 */
	private InDouble[] inRatios = new InDouble[] {
			inRatio1, 
			inRatio2,
			inRatio3,
			inRatio4,
			inRatio5,
			inRatio6,
			inRatio7
	};
	
	private InDouble[] inLevels = new InDouble[] {
			inLevel1,
			inLevel2,
			inLevel3,
			inLevel4,
			inLevel5,
			inLevel6,
			inLevel7
	};
	
	/**
	 * These hold the converted values that the wrapper reads on every sample. They are sized from
	 * the port arrays, so adding a port pair needs no other change here.
	 */
	private double[] ratios = new double[inRatios.length];
	private double[] levels = new double[inLevels.length];
	private double mainLevel;
	private double correction;

	public Chord() {
		super("music.effect.chord",
				"Mix with shifted versions");
		for (InDouble inRatio: inRatios) {
			inRatio.setScaleType(ScaleType.LOG2);
		}
		// Only the first three ratio/level pairs are marked simplified, and the rest keep their
		// default skill type.
		for (int i = 0; i < 3; i++) {
			inRatios[i].setSkillType(SkillType.SIMPLIFIED);
			inLevels[i].setSkillType(SkillType.SIMPLIFIED);
		}
	}

	@Override
	protected boolean isModified() {
		if (inLevel0.isModified()) {
			return true;
		}
		for (InDouble inRatio: inRatios) {
			if (inRatio.isModified()) {
				return true;
			}
		}
		for (InDouble inLevel: inLevels) {
			if (inLevel.isModified()) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void updateParameters() {
		// The sum of the main gain and all partial gains drives the correction below.
		double sum = 0;
		mainLevel = AudioMath.dbToLevel0(inLevel0.read());
		sum += mainLevel;
		for (int i = 0; i < inRatios.length; i++) {
			ratios[i] = inRatios[i].read();
			levels[i] = AudioMath.dbToLevel0(inLevels[i].read());
			sum += levels[i];
		}
		// Gains summing to 2 give a correction of 0.5, so the mix totals 1. Sums at or below 1
		// leave the mix unscaled.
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
				double sum = source.getSample(offTime, begTime, endTime) * mainLevel;
				for (int i = 0; i < ratios.length; i++) {
					// Copies whose gain is zero or negative are skipped, which saves a source
					// read.
					if (levels[i] > 0) {
						double ratio = ratios[i];
						// All three times are multiplied by the ratio, so ratio 1.5 compresses the
						// source in time by a factor of 1.5.
						sum += source.getSample(offTime * ratio, begTime * ratio, endTime * ratio) * levels[i]; 
					}
				}
				return sum * correction;
			}

			@Override
			public double getPeriod() {
				// Starting from 1 includes the unscaled main tone. If gcd of 1, 1.25 and 1.5
				// yields 0.25, the period is multiplied by round(1/0.25) = 4.
				double inv = 1.0;
				for (int i = 0; i < ratios.length; i++) {
					if (levels[i] != 0) {
						inv = AudioMath.gcd(inv, ratios[i]);
					}
				}
				inv = Math.round(1 / inv);
				return source.getPeriod() * inv;
			}
		};
	}

}
