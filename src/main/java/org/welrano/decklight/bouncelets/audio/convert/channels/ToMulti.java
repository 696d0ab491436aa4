/*
 * Builds a multi-channel wave each cycle by copying input channels into as many output channels as
 * the channels port asks for.
 */
package org.welrano.decklight.bouncelets.audio.convert.channels;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.ports.InInt;

public class ToMulti extends Bouncelet {
	public InAudio inAudio = new InAudio("in", "Input mono audio wave");
	public InInt inChannels = new InInt("channels", "Number of output channels", 2, 1, 10);
	public OutAudio outAudio = new OutAudio("out", "Output multi-channel audio wave");

	public ToMulti() {
		super("audio.convert.channels.toStereo",
				"Convert mono audio to multi-channel audio by duplicating the single channel");
	}

	@Override
	public void cycle() {
		WaveData inWave = inAudio.read();
		// The count is read every cycle, so the output width follows the port value from one cycle
		// to the next.
		int channels = inChannels.read();
		outAudio.prepare(channels, inWave.nbFrames, inWave.windowing);
		WaveData outWave = outAudio.get();

		for (int chan = 0; chan < outWave.nbChannels; chan++) {
			// Output channel chan copies input channel chan modulo the input count. A mono input
			// is duplicated into every output channel, and a stereo input spread over three
			// outputs gives left, right, left.
			float[] in = inWave.data[chan % inWave.nbChannels];
			float[] out = outWave.data[chan];
			// Holds because prepare sized the output with inWave.nbFrames.
			assert in.length == out.length;
			for (int i = 0; i < out.length; i++) {
				out[i] = in[i];
			}
		}
	}
}
