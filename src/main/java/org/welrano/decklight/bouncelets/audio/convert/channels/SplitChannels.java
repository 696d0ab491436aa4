/*
 * Splits a multi-channel wave into separate mono outputs each cycle, with input channel c going to
 * output c. All ten outputs are prepared with the input's block size and windowing before any is
 * written. Outputs with no matching input channel are then flagged as unmodified.
 */
package org.welrano.decklight.bouncelets.audio.convert.channels;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.SkillType;

public class SplitChannels extends Bouncelet {
	public InAudio inAudio = new InAudio("in", "Input audio wave");
	// @formatter:off
	public OutAudio outAudio0 = new OutAudio("out0", "Output of channel 0");
	public OutAudio outAudio1 = new OutAudio("out1", "Output of channel 1");
	public OutAudio outAudio2 = new OutAudio("out2", "Output of channel 2");
	public OutAudio outAudio3 = new OutAudio("out3", "Output of channel 3");
	public OutAudio outAudio4 = new OutAudio("out4", "Output of channel 4");
	public OutAudio outAudio5 = new OutAudio("out5", "Output of channel 5");
	public OutAudio outAudio6 = new OutAudio("out6", "Output of channel 6");
	public OutAudio outAudio7 = new OutAudio("out7", "Output of channel 7");
	public OutAudio outAudio8 = new OutAudio("out8", "Output of channel 8");
	public OutAudio outAudio9 = new OutAudio("out9", "Output of channel 9");
	// @formatter:on

	public OutAudio outAudios[] = {
			outAudio0, outAudio1, outAudio2, outAudio3, outAudio4,
			outAudio5, outAudio6, outAudio7, outAudio8, outAudio9,
	};

	public SplitChannels() {
		super("audio.convert.channels.splitChannels", "Split channels into mono audio waves");
		super.setSkillType(SkillType.ADVANCED);
		// Only outputs 4-9 are raised to the advanced level; 0-3 keep the default.
		for (int i = 4; i < outAudios.length; i++)
			outAudios[i].setSkillType(SkillType.ADVANCED);
	}

	@Override
	public void cycle() {
		WaveData inWave = inAudio.read();

		// initialize
		for (int c = 0; c < outAudios.length; c++) {
			// Every output is prepared, including those that get no data this cycle, so each holds
			// a one-channel buffer of the current block size.
			outAudios[c].prepare(1, inWave.nbFrames, inWave.windowing);
		}

		// copy
		for (int chan = 0; chan < inWave.nbChannels; chan++) {
			float[] in = inWave.data[chan];
			float[] out = outAudios[chan].get().data[0];
			// Holds because prepare gave each output inWave.nbFrames frames.
			assert in.length == out.length;
			for (int i = 0; i < out.length; i++) {
				out[i] = in[i];
			}
		}
		// For a stereo input, outputs 2-9 are prepared but not written; setModified(false) marks
		// them so for this cycle.
		for (int chan = inWave.nbChannels; chan < outAudios.length; chan++) {
			outAudios[chan].setModified(false);
		}
	}
}
