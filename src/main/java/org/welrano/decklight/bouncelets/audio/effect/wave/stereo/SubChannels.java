/*
 * Produces one output channel per consecutive input pair (0,1), (2,3), …, each equal to (left −
 * right)/2. A trailing odd channel is dropped, and a mono input yields no output channels.
 */
package org.welrano.decklight.bouncelets.audio.effect.wave.stereo;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;

public class SubChannels extends Bouncelet {

	/** audio in */
	public InAudio inAudio = new InAudio("in", "Input stereo audio wave");

	/** output audio */
	public OutAudio outAudio = new OutAudio("out", "Output mono audio wave");

	public SubChannels() {
		super("audio.effect.wave.stereo.subchannels", "Subtract left and right channels");
	}

	@Override
	public void cycle() {
		// Read input wave sizes
		WaveData inWave = inAudio.read();

		// Prepare the output wave
		outAudio.prepare(inWave.nbChannels / 2, inWave.nbFrames, inWave.windowing);
		// The output has nbChannels/2 channels, truncated, so five input channels give two
		// outputs.
		WaveData outWave = outAudio.get();

		// Copy data
		for (int chan = 0; chan < outWave.nbChannels; chan++) {
			float[] out = outWave.data[chan];
			float[] left = inWave.data[chan * 2 + 0];
			float[] right = inWave.data[chan * 2 + 1];
			// The loop runs over the output length, which was prepared with the input's frame
			// count; for example left 0.6 and right 0.2 give 0.2.
			for (int i = 0; i < out.length; i++) {
				out[i] = (left[i] - right[i]) / 2;
			}
		}
	}

}
