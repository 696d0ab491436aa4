/*
 * Each cycle copies every input channel unchanged to the output, mixes the channels to mono, and
 * updates two peak-hold followers, one on absolute amplitude and one on squared amplitude. The
 * getters convert these to dB when polled.
 */
package org.welrano.pitchbox;

import java.util.Arrays;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.AudioMath;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;

/**
 * Measures the level of audio and passes audio from its input to its output.
 */
public class LevelMeter extends Bouncelet {
	public InAudio inAudio = new InAudio("in", "Input audio wave");
	public OutAudio outAudio = new OutAudio("out", "Output audio wave");

	/**
	 * Hold time counted in frames: after a new peak, 3000 frames pass before decay starts.
	 */
	private static final int SUSTAIN_TIME = 3000;
	/**
	 * Per-frame multiplier: once the hold expires the peak falls 0.003125 dB per frame, so 3200
	 * frames lower it by 10 dB.
	 */
	private final float DECAY_RATE = (float)AudioMath.dbToLevel(-0.003125);

	private float[] monoData;
	private float level = 0;
	private float powerLevel = 0;
	private int sustain = 0;
	private int powerSustain = 0;

	public LevelMeter() {
		super("audio.analysis.level", "Analyze the audio level");
	}

	@Override
	public void cycle() {
		WaveData wave = inAudio.read();
		outAudio.prepare(wave.nbChannels, wave.nbFrames, wave.windowing);
		WaveData outWave = outAudio.get();

		// The buffer is reused and reallocated only when the frame count changes; it is zeroed
		// because channels are summed into it.
		if (monoData == null || monoData.length != wave.nbFrames)
			monoData = new float[wave.nbFrames];
		Arrays.fill(monoData, 0);

		// Each channel is weighted 1/nbChannels, for example 0.5 for stereo, so identical channels
		// mix to their original amplitude.
		float correction = 1f / wave.nbChannels;
		for (int chan = 0; chan < wave.nbChannels; chan++) {
			float cData[] = wave.data[chan];
			System.arraycopy(cData, 0, outWave.data[chan], 0, cData.length);

			assert cData.length == monoData.length;

			for (int i = 0; i < cData.length; i++)
				monoData[i] += cData[i]*correction;
		}

		// Compute the level
		for (int i = 0; i < monoData.length; i++) {
			float v = monoData[i];
			float ls = v < 0 ? -v : v;
			float ss = v * v;

			// A higher sample raises the peak and restarts the hold. Otherwise the hold counts
			// down, and after that the peak decays but never falls below the current sample.
			if (ls > level) {
				level = ls;
				sustain = SUSTAIN_TIME;
			}
			else
				if (sustain <= 0) {
					level *= DECAY_RATE;
					if (level < ls)
						level = ls;
				}
				else
					sustain--;

			// The same hold-and-decay rule is applied to squared samples.
			if (ss > powerLevel) {
				powerLevel = ss;
				powerSustain = SUSTAIN_TIME;
			}
			else
				if (powerSustain <= 0) {
					powerLevel *= DECAY_RATE;
					if (powerLevel < ss)
						powerLevel = ss;
				}
				else
					powerSustain--;
		}
	}

	public float getLevel() {
		return (float) AudioMath.levelToDb(level);
	}

	public float getPowerLevel() {
		return (float) AudioMath.levelToDb(powerLevel);
	}

}
