/*
 * Replaces each pair of channels with their sum and difference, scaled by √½. Because this
 * transform is orthonormal, running it twice gives back the original channels.
 */
package org.welrano.decklight.bouncelets.audio.effect.wave.stereo;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;

public class Screw extends Bouncelet {

	private static final float SQRT_HALF = (float) Math.sqrt(0.5);

	/** audio in */
	public InAudio inAudio = new InAudio("in", "Input audio wave");

	/** output audio */
	public OutAudio outAudio = new OutAudio("out", "Output audio wave");

	public Screw() {
		super("audio.effect.wave.stereo.screw", "Convert (Left, Right) <--> (Sum, Diff)");
	}

	@Override
	public void cycle() {
		// Read input wave sizes
		WaveData inWave = inAudio.read();

		// Prepare the output wave
		outAudio.prepare(inWave.nbChannels, inWave.nbFrames, inWave.windowing);
		WaveData outWave = outAudio.get();

		// For each pair of input channels
		for (int chan = 0; chan < inWave.nbChannels; chan += 2) {
			// Optimal normalization
			int chan1 = chan;
			// A trailing odd channel is paired with itself.
			int chan2 = chan + 1 >= inWave.nbChannels ? chan1 : chan1 + 1;
			// When paired with itself, a channel gets 0.5: the difference is zero and the sum
			// times 0.5 returns the sample unchanged.
			float correction = chan1 == chan2 ? 0.5f : SQRT_HALF;

			// Apply sum and diff
			float[] input1 = inWave.data[chan1];
			float[] input2 = inWave.data[chan2];
			float[] output1 = outWave.data[chan1];
			float[] output2 = outWave.data[chan2];
			for (int i = 0; i < inWave.nbFrames; i++) {
				// The difference is written before the sum. When both outputs are the same array,
				// the sum overwrites it and the lone channel passes through.
				output2[i] = (input1[i] - input2[i]) * correction;
				output1[i] = (input1[i] + input2[i]) * correction;
			}
		}
	}
}
