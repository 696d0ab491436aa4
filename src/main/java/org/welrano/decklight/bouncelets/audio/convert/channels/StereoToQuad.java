/*
 * Expands a stereo wave into four channels each cycle: left and right pass through, center is
 * their average, and surround is half their difference.
 */
package org.welrano.decklight.bouncelets.audio.convert.channels;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.GraphErrorType;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.utils.Severity;

public class StereoToQuad extends Bouncelet {
	public InAudio inAudio = new InAudio("in", "Input stereo audio wave");
	public OutAudio outAudio = new OutAudio("out", "Output 4-channels audio wave");

	public StereoToQuad() {
		super("audio.convert.channels.stereo2quad", //
				"Convert stereo audio to 4-channels audio (left, right, center, surround)");
		super.setSkillType(SkillType.ADVANCED);
	}

	@Override
	public void cycle() {
		WaveData inWave = inAudio.read();
		// A wrong channel count is logged, but the block is still processed.
		if (inWave.nbChannels != 2) {
			super.log(GraphErrorType.IllegalArgument, Severity.Error,
					"Number of channels not supported for input: {0}", inWave.nbChannels);
		}

		outAudio.prepare(4, inWave.nbFrames, inWave.windowing);
		WaveData outWave = outAudio.get();

		float[] inLeft = inWave.data[0];
		// With a mono input, 1 % 1 is 0, so right reads the same channel as left; center then
		// equals that channel and surround is zero. Any input channel past the second is ignored.
		float[] inRight = inWave.data[1 % inWave.nbChannels];
		float[] outLeft = outWave.data[0];
		float[] outRight = outWave.data[1];
		float[] outCenter = outWave.data[2];
		float[] outSurround = outWave.data[3];
		for (int i = 0; i < inWave.nbFrames; i++) {
			float left = inLeft[i];
			float right = inRight[i];
			outLeft[i] = left;
			outRight[i] = right;
			// Left 0.6 and right 0.2 give center 0.4 and surround 0.2; QuadToStereo turns these
			// back into 0.6 and 0.2.
			outCenter[i] = (left + right) / 2f;
			outSurround[i] = (left - right) / 2f;
		}
	}
}
