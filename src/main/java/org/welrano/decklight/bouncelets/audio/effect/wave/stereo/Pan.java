/*
 * Treats the first two input channels as two sources placed at pan-1 and pan+1. Each source is
 * spread over the two outputs with Balance's gain law at half level, and the two contributions are
 * summed. Channels beyond the second are copied unchanged.
 */
package org.welrano.decklight.bouncelets.audio.effect.wave.stereo;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;

public class Pan extends Bouncelet {

	/** audio in */
	public InAudio inAudio = new InAudio("in", "Input audio wave");

	/** position 0=front, +1=right, -1=left, ±2=rear */
	public InDouble inPan = new InDouble("pan", "Balance position, 0=front, +1=right, -1=left, ±2=rear", 0, -4, +4);

	/** output audio */
	public OutAudio outAudio = new OutAudio("out", "Output audio wave");

	public Pan() {
		super("audio.effect.wave.stereo.pan", "Stereo panning");

		super.setSkillType(SkillType.SIMPLIFIED);
		inPan.setSkillType(SkillType.SIMPLIFIED);
	}

	@Override
	public void cycle() {
		// Read input wave sizes
		WaveData inWave = inAudio.read();

		// Prepare the output wave
		int nbChannels = inWave.nbChannels;
		if (nbChannels < 2) nbChannels = 2;
		outAudio.prepare(nbChannels, inWave.nbFrames, inWave.windowing);
		WaveData outWave = outAudio.get();

		// Get pan amount
		double panL = inPan.read().doubleValue() - 1;
		if (panL < -4) panL += 8;
		boolean phaseReverseL = Math.abs(panL) > 2;
		if (panL > 2) panL -= 4;
		else if (panL < -2) panL += 4;
		double minPanZeroL = panL < 0 ? panL : 0;
		double maxPanZeroL = panL > 0 ? panL : 0;

		// With pan 0, panL is -1 and panR is 1, so the left input goes only to output1 and the
		// right input only to output2, each at half level.
		double panR = inPan.read().doubleValue() + 1;
		if (panR > 4) panR -= 8;
		boolean phaseReverseR = Math.abs(panR) > 2;
		if (panR > 2) panR -= 4;
		else if (panR < -2) panR += 4;
		double minPanZeroR = panR < 0 ? panR : 0;
		double maxPanZeroR = panR > 0 ? panR : 0;

		// Copy data
		float[] input1 = inWave.data[0 % inWave.nbChannels];
		float[] input2 = inWave.data[1 % inWave.nbChannels];
		float[] output1 = outWave.data[0];
		float[] output2 = outWave.data[1];
		for (int i = 0; i < outWave.nbFrames; i++) {
			float inL = input1[i];
			if (phaseReverseL) {
				output1[i] = (float) (-(1 - maxPanZeroL) * inL / 2);
				output2[i] = (float) (-(1 + minPanZeroL) * inL / 2);
			}
			else {
				output1[i] = (float) ((1 - maxPanZeroL) * inL / 2);
				output2[i] = (float) ((1 + minPanZeroL) * inL / 2);
			}
			// The right source adds to the values the left source just wrote, so the left block
			// must run first.
			float inR = input2[i];
			if (phaseReverseR) {
				output1[i] += (float) (-(1 - maxPanZeroR) * inR / 2);
				output2[i] += (float) (-(1 + minPanZeroR) * inR / 2);
			}
			else {
				output1[i] += (float) ((1 - maxPanZeroR) * inR / 2);
				output2[i] += (float) ((1 + minPanZeroR) * inR / 2);
			}
		}

		// Copy other channels
		for (int chan = 2; chan < outWave.nbChannels; chan++) {
			// This copy only runs when the input has more than two channels, so the input already
			// holds channel chan.
			for (int i = 0; i < outWave.nbFrames; i++) {
				outWave.data[chan][i] = inWave.data[chan][i];
			}
		}
	}
}
