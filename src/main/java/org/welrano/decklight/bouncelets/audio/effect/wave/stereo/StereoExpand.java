package org.welrano.decklight.bouncelets.audio.effect.wave.stereo;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;

public class StereoExpand extends Bouncelet {

	/** audio in */
	public InAudio inAudio = new InAudio("in", "Input audio wave");

	/** expansion factor */
	public InDouble inFactor = new InDouble("factor", "Expansion factor", 0.25, 0.0, 1.0);

	/** output audio */
	public OutAudio outAudio = new OutAudio("out", "Output audio wave");

	public StereoExpand() {
		super("audio.effect.wave.stereo.stereoexpand", "Expand the stereo image");

		inFactor.setSkillType(SkillType.SIMPLIFIED);
	}

	@Override
	public void cycle() {
		// Read input wave sizes
		WaveData inWave = inAudio.read();

		// Prepare the output wave
		outAudio.prepare(inWave.nbChannels, inWave.nbFrames, inWave.windowing);
		WaveData outWave = outAudio.get();

		// Here, Only channels 0 and 1 are expanded, others pass through unprocessed
		for (int c = 0; c < inWave.nbChannels; c++)
			System.arraycopy(inWave.data[c], 0, outWave.data[c], 0, inWave.nbFrames);
		if (inWave.nbChannels < 2) return;

		// Correct for expansion to restore level
		double factor = inFactor.read().doubleValue();
		// Factor 0.25 gives correction 0.8. L = 1, R = 0 becomes 0.8 and −0.2. Identical channels
		// of level 1 drop to 0.6.
		double correction = 1 / (1 + factor);

		// Apply the mid side expansion
		float[] inputChan1 = inWave.data[0];
		float[] inputChan2 = inWave.data[1];
		float[] outputChan1 = outWave.data[0];
		float[] outputChan2 = outWave.data[1];
		for (int i = 0; i < inWave.nbFrames; i++) {
			// Get the stereo pair
			double samp1 = inputChan1[i];
			double samp2 = inputChan2[i];
			
			// Apply the expansion
			outputChan1[i] = (float) ((samp1 - samp2 * factor) * correction);
			outputChan2[i] = (float) ((samp2 - samp1 * factor) * correction);
		}
	}
}
