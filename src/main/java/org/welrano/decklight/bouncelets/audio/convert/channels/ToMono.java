/*
 * Averages every channel of the input wave into a single output channel each cycle.
 */
package org.welrano.decklight.bouncelets.audio.convert.channels;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;

public class ToMono extends Bouncelet {
	public InAudio inAudio = new InAudio("in", "Input audio wave");
	public OutAudio outAudio = new OutAudio("out", "Output audio wave");

	public ToMono() {
		super("audio.convert.channels.toMono", "Mix multi-channel audio to mono");
	}

	@Override
	public void cycle() {
		WaveData inWave = inAudio.read();
		outAudio.prepare(1, inWave.nbFrames, inWave.windowing);
		WaveData outWave = outAudio.get();

		// Scaling each channel by 1/n before summing makes the result the mean; two channels at
		// 0.4 and 0.8 give 0.2 + 0.4 = 0.6.
		final float correction = 1f / inWave.nbChannels;
		for (int chan = 0; chan < inWave.nbChannels; chan++) {
			float[] in = inWave.data[chan];
			float[] out = outWave.data[0];
			assert in.length == out.length;
			// Channel 0 overwrites the output buffer, so nothing left over from an earlier block
			// is summed in; later channels add onto it.
			if (chan == 0) {
				for (int i = 0; i < out.length; i++) {
					out[i] = in[i] * correction;
				}
			}
			else {
				for (int i = 0; i < out.length; i++) {
					out[i] += in[i] * correction;
				}
			}
		}
	}
}
