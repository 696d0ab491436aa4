/*
 * Sums groups of ten band channels back into one channel each, matching the layout BandSplitter
 * writes: output channel c reads input channels c*10 to c*10+9.
 */
package org.welrano.decklight.bouncelets.audio.effect.wave.filter.flow;

import java.util.Arrays;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.SkillType;

/**
 * Merges audio bands (created with {@link BandSplitter}) back to full audio
 * frequency range. The channel count of the outgoing audio wave is divided by
 * 10.
 *
 */
public class BandMerger extends Bouncelet {

	private static final int NB_BANDS = 10;

	public InAudio inAudio = new InAudio("in", "Input audio bands (" + NB_BANDS + " bands per original channel)");
	public OutAudio outAudio = new OutAudio("out", "Output audio wave");

	public BandMerger() {

		super("audio.effect.wave.filter.flow.bandmerge", "Merge audio bands");

		super.setSkillType(SkillType.ADVANCED);
	}

	@Override
	public void cycle() {

		// Each band is divided by 5, so ten bands that each hold 0.1 sum to 0.2.
		float correction = 1.0f * NB_BANDS / 2;

		WaveData inWave = inAudio.read();

		// Integer division drops leftover channels: 25 input channels give 2 outputs, and channels
		// 20 to 24 are ignored.
		int nbChannels = inWave.nbChannels / NB_BANDS;

		// Below ten input channels nbChannels is 0, so two output channels are prepared and the
		// loop below writes nothing into them.
		int outChannels = nbChannels <= 0 ? 2 : nbChannels;

		outAudio.prepare(outChannels, inWave.nbFrames, inWave.windowing);

		WaveData outWave = outAudio.get();

		for (int chan = 0; chan < nbChannels; ++chan) {

			float[] output = outWave.data[chan];

			Arrays.fill(output, 0);

			for (int b = 0; b < NB_BANDS; ++b) {

				float[] input = inWave.data[chan * NB_BANDS + b];

				for (int i = 0; i < output.length; ++i) {
					output[i] += input[i] / correction;
				}
			}
		}
	}
}
