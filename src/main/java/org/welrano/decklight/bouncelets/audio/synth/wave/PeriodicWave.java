/*
 * Serves as the base for oscillators that compute each sample from a phase in [0,1). Subclasses
 * supply waveFunction, which receives the skewed phase at the current sample and at the next one
 * so the step can be averaged. generate caches amplitude (dB converted to a linear level), offset,
 * frequency and skew in fields, reading them only when their ports report a change. Activation
 * restarts the phase at the start phase, while deactivation waits until the phase wraps so the
 * wave stops at a cycle boundary.
 */
package org.welrano.decklight.bouncelets.audio.synth.wave;

import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.AudioMath;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InBoolean;
import org.welrano.decklight.ports.InDouble;

public abstract class PeriodicWave extends WaveGeneratorBouncelet {

	public InDouble inFrequency = new InDouble("frequency",
			"Tone frequency [Hz]", 440, 16, AudioConfig.MAX_FREQUENCY);
	public InDouble inAmplitude = new InDouble("amplitude",
			"Amplitude [dB]", 0, -100, 20);
	public InDouble inSkew = new InDouble("skew", "Phase skew", 0.5, 0, 1);
	public InDouble inOffset = new InDouble("offset", "DC offset", 0, -1, 1);
	public InDouble inPhase = new InDouble("startphase",
			"Start phase [rad]", 0, 0, 2 * Math.PI);
	public InBoolean inActive = new InBoolean("active",
			"Produce sound?", true);

	private double angle = 0;
	private double period;
	private double skewPoint = 0;
	private double level;
	private double offset;
	private boolean active = false;

	public PeriodicWave(String name, String description, String outDescription) {
		super(name, description, outDescription);
		inFrequency.setScaleType(ScaleType.LOG2);
		inFrequency.setSkillType(SkillType.SIMPLIFIED);

		inFrequency.setSkillType(SkillType.SIMPLIFIED);
		inOffset.setSkillType(SkillType.ADVANCED);
		inPhase.setSkillType(SkillType.ADVANCED);
	}

	
	@Override
	public void generate(float[] samples, float sampleRate) {
		final boolean requestActive = inActive.peek();
		if (!active && !requestActive)
		{
			super.generateSilence(samples);
			return;
		}
		if (!active && requestActive)
		{
			// reset angle when becoming active
			angle = wrap(inPhase.read() / (2 * Math.PI));
			active = true;
		}

		if (inAmplitude.isModified())
			level = AudioMath.dbToLevel(inAmplitude.read());
		if (inOffset.isModified())
			offset = inOffset.read();
		// Phase increment per sample: for example, 440 Hz at 44100 Hz advances about 0.00998 of a
		// cycle.
		if (inFrequency.isModified())
			period = inFrequency.read() / sampleRate;
		if (inSkew.isModified())
			skewPoint = inSkew.read();

		for (int i = 0; i < samples.length; i++) {
			double unskewed = waveFunction( 
					skew(angle, skewPoint), skew(wrap(angle+period), skewPoint));

			samples[i] = (float) (unskewed * level + offset);

			angle += period;
			if (angle >= 1)
			{
				angle -= 1;
				// Deactivation only takes effect here, at a cycle boundary, so a released tone
				// finishes its current period.
				if (!requestActive)
				{
					active = false;
					// The loop starts at the current i, so the sample just written at the wrap is
					// also overwritten with zero, as is every sample after it in the block.
					while (i < samples.length)
						samples[i++] = 0;
					return;
				}
			}
		}

	}

	/**
	 * Subtracts one at most once, so only inputs below 2 come out in [0,1).
	 */
	private double wrap(double angle) {
		return angle >= 1 ? angle - 1 : angle;
	}

	protected abstract double waveFunction(double prevAngle, double nextAngle);

}
