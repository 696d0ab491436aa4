package org.welrano.decklight.bouncelets.audio.effect.base;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.AudioMath;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.SkillType;

/**
 * Automatic level normalisation: follows the mean power of all channels with a one-second
 * time constant and scales the wave so that its RMS level approaches -12 dB (0.25), with the gain
 * kept between -40 dB and +20 dB. One gain serves all channels, so the stereo balance is kept; it
 * glides linearly over each block from its previous value.
 */
public class AutoGain extends Bouncelet {

	private static final double TARGET_RMS = 0.25;
	private static final double MIN_GAIN = 0.01;
	private static final double MAX_GAIN = 10.0;
	private static final double TIME_CONSTANT = 1.0;

	public InAudio inAudio = new InAudio("in", "Input audio wave");
	public OutAudio outAudio = new OutAudio("out", "Output audio wave");

	private double power;
	private double gain = 1;

	public AutoGain() {
		super("audio.effect.base.autogain", "Normalize the level automatically");
		super.setSkillType(SkillType.NORMAL);
	}

	@Override
	protected void reset() {
		power = 0;
		gain = 1;
	}

	@Override
	public void cycle() {
		WaveData inWave = inAudio.read();
		outAudio.prepare(inWave.nbChannels, inWave.nbFrames, inWave.windowing);
		WaveData outWave = outAudio.get();
		double blockPower = 0;
		if (inWave.nbChannels * inWave.nbFrames > 0) {
			for (int chan = 0; chan < inWave.nbChannels; chan++)
				blockPower += AudioMath.energy(inWave.data[chan]);
			blockPower /= inWave.nbChannels;
		}
		if (power == 0) {
			// The first block with sound sets the level at once.
			power = blockPower;
		} else {
			double rate = 1 - Math.exp(-inWave.getRealDuration() / TIME_CONSTANT);
			power += rate * (blockPower - power);
		}
		double newGain = power > 0 ? TARGET_RMS / Math.sqrt(power) : MAX_GAIN;
		newGain = Math.max(MIN_GAIN, Math.min(MAX_GAIN, newGain));
		double step = inWave.nbFrames == 0 ? 0 : (newGain - gain) / inWave.nbFrames;
		for (int chan = 0; chan < inWave.nbChannels; chan++) {
			float[] input = inWave.data[chan];
			float[] output = outWave.data[chan];
			for (int i = 0; i < input.length; i++)
				output[i] = (float) (input[i] * (gain + step * (i + 1)));
		}
		gain = newGain;
	}
}
