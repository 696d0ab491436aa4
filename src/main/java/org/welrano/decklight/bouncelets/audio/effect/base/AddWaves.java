package org.welrano.decklight.bouncelets.audio.effect.base;

import java.util.Arrays;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.SkillType;

/**
 * Adds two waves sample by sample: out = in1 + in2. Also the base of SubWaves and MulWaves, which
 * only change combine(). The output has the channels of the wider input and the frames and
 * windowing of in1 (in2 when in1 is not connected); a missing input, channel or sample counts
 * as 0.
 */
public class AddWaves extends Bouncelet {

	public InAudio inAudio1 = new InAudio("in1", "Input audio wave 1");
	public InAudio inAudio2 = new InAudio("in2", "Input audio wave 2");
	public OutAudio outAudio = new OutAudio("out", "Output audio wave");

	public AddWaves() {
		this("audio.effect.base.add-waves", "Add two waves");
	}

	protected AddWaves(String name, String description) {
		super(name, description);
		super.setSkillType(SkillType.ADVANCED);
	}

	protected float combine(float a, float b) {
		return a + b;
	}

	@Override
	public void cycle() {
		WaveData wave1 = inAudio1.isConnected() ? inAudio1.read() : null;
		WaveData wave2 = inAudio2.isConnected() ? inAudio2.read() : null;
		WaveData first = wave1 != null ? wave1 : wave2;
		if (first == null) {
			// Nothing connected: a silent stereo block of the configured size.
			outAudio.prepare(2, AudioConfig.blockSize(), null);
			WaveData out = outAudio.get();
			for (float[] row : out.data)
				Arrays.fill(row, 0f);
			return;
		}
		int nbChannels = Math.max(channels(wave1), channels(wave2));
		outAudio.prepare(nbChannels, first.nbFrames, first.windowing);
		WaveData out = outAudio.get();
		for (int chan = 0; chan < nbChannels; chan++) {
			float[] a = row(wave1, chan);
			float[] b = row(wave2, chan);
			float[] output = out.data[chan];
			for (int i = 0; i < output.length; i++)
				output[i] = combine(sample(a, i), sample(b, i));
		}
	}

	private static int channels(WaveData wave) {
		return wave == null ? 0 : wave.nbChannels;
	}

	private static float[] row(WaveData wave, int chan) {
		return wave == null || chan >= wave.nbChannels ? null : wave.data[chan];
	}

	private static float sample(float[] row, int i) {
		return row == null || i >= row.length ? 0f : row[i];
	}
}
