/*
 * Folds a four-channel wave, laid out as left, right, center and surround, into a stereo wave once
 * per cycle.
 */
package org.welrano.decklight.bouncelets.audio.convert.channels;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.GraphErrorType;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.utils.Severity;

public class QuadToStereo extends Bouncelet {
	public InAudio inAudio = new InAudio("in", "Input 4-channels audio wave");
	public OutAudio outAudio = new OutAudio("out", "Output stereo audio wave");

	public QuadToStereo() {
		super("audio.convert.channels.quad2stereo", //
				"Convert 4-channels audio to stereo (prologic) audio");
		super.setSkillType(SkillType.ADVANCED);
	}

	@Override
	public void cycle() {
		WaveData inWave = inAudio.read();
		// A wrong channel count is logged, but the block is still processed.
		if (inWave.nbChannels != 4) {
			super.log(GraphErrorType.IllegalArgument, Severity.Error,
					"Number of channels not supported for input: {0}", inWave.nbChannels);
		}

		outAudio.prepare(2, inWave.nbFrames, inWave.windowing);
		WaveData outWave = outAudio.get();

		// The modulo keeps indices in range for narrower inputs. With two channels, center reads
		// left and surround reads right; with one channel, all four read the same data. Channels
		// past the fourth are ignored.
		float[] inLeft = inWave.data[0 % inWave.nbChannels];
		float[] inRight = inWave.data[1 % inWave.nbChannels];
		float[] inCenter = inWave.data[2 % inWave.nbChannels];
		float[] inSurround = inWave.data[3 % inWave.nbChannels];
		float[] outLeft = outWave.data[0];
		float[] outRight = outWave.data[1];
		for (int i = 0; i < inWave.nbFrames; i++) {
			// Center is added to both sides, and surround with opposite signs, then halved, which
			// undoes StereoToQuad. With L=0.6 and R=0.2, the quad wave is 0.6, 0.2, 0.4, 0.2,
			// giving left (0.6+0.4+0.2)/2=0.6 and right (0.2+0.4-0.2)/2=0.2.
			outLeft[i] = (inLeft[i] + inCenter[i] + inSurround[i]) / 2f;
			outRight[i] = (inRight[i] + inCenter[i] - inSurround[i]) / 2f;
		}
	}
}
