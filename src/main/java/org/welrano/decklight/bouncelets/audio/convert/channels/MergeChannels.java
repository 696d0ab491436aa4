/*
 * Combines up to ten mono input ports into one multi-channel output wave each cycle. cycle first
 * counts the connected inputs as a leading run and takes the block size from the first of them. It
 * then copies input c into output channel c. lastNbChannels, lastNbFrames and hasWarned are shared
 * between cycle and log, so each configuration reports at most one error.
 */
package org.welrano.decklight.bouncelets.audio.convert.channels;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.GraphErrorType;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.utils.Severity;

public class MergeChannels extends Bouncelet {
	// @formatter:off
	public InAudio   inAudio0 = new InAudio("in0", "Input audio channel 0");
	public InAudio   inAudio1 = new InAudio("in1", "Input audio channel 1");
	public InAudio   inAudio2 = new InAudio("in2", "Input audio channel 2");
	public InAudio   inAudio3 = new InAudio("in3", "Input audio channel 3");
	public InAudio   inAudio4 = new InAudio("in4", "Input audio channel 4");
	public InAudio   inAudio5 = new InAudio("in5", "Input audio channel 5");
	public InAudio   inAudio6 = new InAudio("in6", "Input audio channel 6");
	public InAudio   inAudio7 = new InAudio("in7", "Input audio channel 7");
	public InAudio   inAudio8 = new InAudio("in8", "Input audio channel 8");
	public InAudio   inAudio9 = new InAudio("in9", "Input audio channel 9");
	// @formatter:on
	public OutAudio outAudio = new OutAudio("out", "Output multi-channel audio wave");

	/**
	 * The order here fixes which output channel each port feeds: output channel c comes from
	 * inAudios[c].
	 */
	public InAudio inAudios[] = {
			inAudio0, inAudio1, inAudio2, inAudio3, inAudio4,
			inAudio5, inAudio6, inAudio7, inAudio8, inAudio9,
	};

	/**
	 * Channel count and block size from the previous cycle; a change in either re-arms the error
	 * log.
	 */
	private int lastNbChannels = 0;
	private int lastNbFrames = 0;
	/**
	 * Set once log has reported; cleared by reset() or by a configuration change in cycle.
	 */
	private boolean hasWarned = false;

	public MergeChannels() {
		super("audio.convert.channels.mergeChannels",
				"Merge mono audio waves into a multi-channel audio wave");

		super.setSkillType(SkillType.ADVANCED);
		// Ports 0-3 keep the default skill level; only ports 4-9 are raised to the advanced level.
		for (int i = 4; i < inAudios.length; i++)
			inAudios[i].setSkillType(SkillType.ADVANCED);
	}

	@Override
	protected void reset() {
		super.reset();
		hasWarned = false;
	}

	@Override
	public void cycle() {
		int nbFrames = 0;
		int nbChannels = 0;

		// check input
		boolean connected = true;
		// Once one port is found unconnected, connected stays false, so only the leading run of
		// connected ports counts. With in0, in1 and in3 connected, nbChannels is 2 and in3 is
		// ignored.
		for (int c = 0; c < inAudios.length; c++) {
			if (!inAudios[c].isConnected())
				connected = false;

			if (connected) {
				nbChannels++;
				WaveData inWave = inAudios[c].peek();
				// The first connected input sets the expected block size; later inputs are only
				// compared against it.
				if (nbFrames == 0)
					nbFrames = inWave.nbFrames;
				else if (nbFrames != inWave.nbFrames)
					log("Input channels have different block sizes");
				if (inWave.nbChannels != 1)
					log("Input {0} is not mono", inAudios[c].getName());
			}
		}

		// set default values
		if (nbChannels == 0)
			nbChannels = 2;
		// With nothing connected, the output still gets two channels and the configured block
		// size.
		if (nbFrames == 0)
			nbFrames = AudioConfig.blockSize();

		// warn configuration is changed
		if (lastNbChannels != nbChannels) {
			// Clearing hasWarned lets the first error of the new configuration be logged even if
			// an earlier one was.
			lastNbChannels = nbChannels;
			hasWarned = false;
		}
		if (lastNbFrames != nbFrames) {
			lastNbFrames = nbFrames;
			hasWarned = false;
		}

		// initialize
		WaveData firstWave = inAudios[0].peek();
		// The output takes its windowing from input 0 alone.
		outAudio.prepare(nbChannels, nbFrames, firstWave.windowing);
		WaveData outWave = outAudio.get();

		// copy
		for (int chan = 0; chan < nbChannels; chan++) {
			float[] in = inAudios[chan].read().data[0];
			float[] out = outWave.data[chan];
			// An input whose block length differs from nbFrames is written as silence instead of
			// being copied, so the loop never indexes past the shorter array.
			if (in.length == nbFrames) {
				for (int i = 0; i < nbFrames; i++) {
					out[i] = in[i];
				}
			}
			else {
				for (int i = 0; i < nbFrames; i++) {
					out[i] = 0f;
				}
			}
		}
	}

	/**
	 * Logs only the first error until reset() or a channel-count or block-size change clears the flag.
	 */
	private void log(String message, Object... args) {
		if (!hasWarned) {
			super.log(GraphErrorType.IllegalArgument, Severity.Error, message, args);
			hasWarned = true;
		}
	}
}
