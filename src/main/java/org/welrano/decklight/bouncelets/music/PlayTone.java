/*
 * Plays the input tone continuously, as an oscillator with no note-off. Each cycle sizes the
 * output buffer to the configured block size and channel count. It then fills channel 0 by
 * sampling the tone over consecutive tick intervals and copies that channel into the others. The
 * tone is scaled so that a frequency of 440 Hz advances tone time at the same rate as real time.
 * toneTime persists across cycles so the wave stays continuous between blocks, and reset() zeroes
 * it.
 */
package org.welrano.decklight.bouncelets.music;

import java.util.Arrays;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bouncelets.music.ports.InTone;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;
import org.welrano.decklight.ports.InInt;

/**
 * Generates an audio signal playing the input Tone at the given frequency.
 */
public class PlayTone extends Bouncelet {

	/** Input: the tone to play. */
	public InTone inTone = new InTone("tone", "The tone to play");

	/** Input: the playback frequency. */
	public InDouble inFrequency = new InDouble("frequency", "Playback frequency [Hz]", 165.0, 20.0, 20000.0);

	/** Input: the number of channels. */
	public InInt inChannels = new InInt("channels", "Number of channels", 2, 1, 8);

	/** Output: the resulting audio wave. */
	public OutAudio outAudio = new OutAudio("out", "Output audio wave");

	/**
	 * These cache the block size, channel count and matching window so prepare() only rebuilds the
	 * window when the block size changes.
	 */
	private int nbFrames;
	private int nbChannels;
	private WindowInfo noWindow;

	/** The time for oscillator functions. */
	private double toneTime;

	/**
	 * Instantiates a new tone player.
	 */
	public PlayTone() {
		super("music.play-tone", "Play a tone at a given frequency");
		inTone.setSkillType(SkillType.SIMPLIFIED);
		inFrequency.setSkillType(SkillType.SIMPLIFIED);
		inFrequency.setScaleType(ScaleType.LOG2);
		inChannels.setSkillType(SkillType.ADVANCED);

		this.toneTime = 0.0;
	}

	/** {@inheritDoc} */
	@Override
	protected void reset() {
		super.reset();
		this.toneTime = 0.0;
	}

	/**
	 * Do one cycle.
	 */
	@Override
	public void cycle() {
		prepare();
		generate();
	}

	/**
	 * Prepare.
	 */
	private void prepare() {
		int nbFrames = AudioConfig.blockSize();
		assert nbFrames != 0;
		if (this.nbFrames != nbFrames) {
			this.nbFrames = nbFrames;
			this.noWindow = WindowInfo.noWindow(nbFrames);
		}
		// The channel count is re-read only when its port reports a change; otherwise the last
		// value is kept.
		if (inChannels.isModified()) {
			nbChannels = inChannels.read();
		}
		outAudio.prepare(nbChannels, nbFrames, noWindow);
	}

	/**
	 * Generate the signal.
	 */
	private void generate() {
		Tone tone = inTone.read();
		// With no tone, the buffer is left as prepare() set it, and toneTime does not advance.
		if (tone == null) {
			return;
		}
		double frequency = inFrequency.read();
		WaveData wave = outAudio.get();

		float[] output = wave.data[0];
		Arrays.fill(output, 0, output.length, 0.0f);

		double sampleDuration = 1.0 / AudioConfig.getSampleRate();
		// For example, a 48000 Hz sample rate and 220 Hz give 1/48000 * 0.5, about 10.4
		// microseconds of tone time per sample.
		double tickDuration = sampleDuration * frequency / 440.0;

		for (int i = 0; i < output.length; i++) {
			// An off time of -1.0 marks the note as never released.
			double sample = tone.getSample(-1.0, toneTime, toneTime + tickDuration);
			output[i] = (float) sample;
			toneTime += tickDuration;
		}

		// Every other channel receives an exact copy of channel 0.
		for (int chan = 1; chan < nbChannels; chan++) {
			float[] otherChan = wave.data[chan];
			System.arraycopy(output, 0, otherChan, 0, output.length);
		}
	}
}
