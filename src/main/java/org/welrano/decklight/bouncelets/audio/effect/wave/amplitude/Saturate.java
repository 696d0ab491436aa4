package org.welrano.decklight.bouncelets.audio.effect.wave.amplitude;

import org.welrano.decklight.bouncelets.audio.base.AudioMath;
import org.welrano.decklight.bouncelets.audio.base.AudioMonoWaveBouncelet;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;

/**
 * Amplifies the signal by a gain and hard-clips it symmetrically at a cut level.
 */
public class Saturate extends AudioMonoWaveBouncelet {

	/**
	 * Input audio wave: Contains the wave of the audio signal to be processed.
	 * Otherwise the audio wave is filled with zeroes.
	 */
	public InAudio inAudio = new InAudio("in", "Input Channel");

	/**
	 * Gain boost: This parameter specifies the volume to be amplified [db].
	 */
	public InDouble inBoost = new InDouble("boost", "Gain boost", 10.0, 0.0, 100.0);

	/**
	 * Gain cut: This parameter specifies the level [db] at which the amplified
	 * signal is clipped.
	 */
	public InDouble inCut = new InDouble("cut", "Gain cut", -20.0, -100.0, 0.0);

	/**
	 * Output audio wave: The result of the saturation is given to this audio port
	 */
	public OutAudio outAudio = new OutAudio("out", "Output Channel");

	/**
	 * factor for amplifier
	 */
	private double boostFactor;

	/**
	 * The clipping level
	 */
	private double cutLevel;

	/**
	 * Constructor.
	 */
	public Saturate() {
		super("audio.effect.wave.amplitude.saturate", "Raise volume with cutting", true);
		super.setSkillType(SkillType.SIMPLIFIED);
		inBoost.setSkillType(SkillType.SIMPLIFIED);
		inCut.setSkillType(SkillType.SIMPLIFIED);
	}

	/**
	 * Cycle overridden as gain factors are calculated here for efficiency
	 * 
	 */
	@Override
	public void cycle() {
		// The dB values are converted once per change, before delegating to super.cycle(), rather
		// than once per sample.
		if (inBoost.isModified()) {
			boostFactor = AudioMath.dbToLevel(inBoost.read().doubleValue());
		}
		if (inCut.isModified()) {
			cutLevel = AudioMath.dbToLevel(inCut.read().doubleValue());
		}
		
		super.cycle();
	}
	
	/**
	 * Actual audio processing: amplify the signal and force the peaks to the
	 * ceiling value.
	 * 
	 * The calculation is done using double values.
	 */
	@Override
	public void process(float[] input, float[] output) {
		for (int i = 0; i < input.length; i++) {			
			// The product is computed in double and narrowed to float only after clipping.
			double value = input[i] * boostFactor;
			// Clipping is symmetric: values above cutLevel or below -cutLevel are pinned to the
			// limit with their sign kept.
			if (value > cutLevel) {
				value = cutLevel;
			} else if (-value > cutLevel) {
				value = -cutLevel;
			}

			output[i] = (float) value;
		}

	}

}
