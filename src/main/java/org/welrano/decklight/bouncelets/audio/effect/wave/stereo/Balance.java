/*
 * Sets the stereo balance by scaling the first two channels by pan-dependent gains and inverting
 * both of them for rear positions. Mono input feeds both outputs. Channels beyond the second are
 * copied unchanged.
 */
package org.welrano.decklight.bouncelets.audio.effect.wave.stereo;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;

public class Balance extends Bouncelet {

	/** audio in */
	public InAudio inAudio = new InAudio("in", "Input audio wave");

	/** position 0=front, +1=right, -1=left, ±2=rear */
	public InDouble inPan = new InDouble("balance", "Balance position, 0=front, +1=right, -1=left, ±2=rear", 0, -4, +4);

	/** output audio */
	public OutAudio outAudio = new OutAudio("out", "Output audio wave");

	public Balance() {
		super("audio.effect.wave.stereo.balance", "Stereo balance");

		super.setSkillType(SkillType.SIMPLIFIED);
		inPan.setSkillType(SkillType.SIMPLIFIED);
	}

	@Override
	public void cycle() {
		// Read input wave sizes
		WaveData inWave = inAudio.read();

		// Prepare the output wave
		int nbChannels = inWave.nbChannels;
		// The output has at least two channels; for mono input the modulo indexing reads channel 0
		// for both sides.
		if (nbChannels < 2) nbChannels = 2;
		outAudio.prepare(nbChannels, inWave.nbFrames, inWave.windowing);
		WaveData outWave = outAudio.get();

		// Get pan amount
		double pan = inPan.read().doubleValue();
		// Rear detection uses the raw value, before folding. Example: pan 3 is flagged for phase
		// reversal and folds to -1, so the left output is -in1 and the right output is 0.
		boolean phaseReverse = Math.abs(pan) > 2.0;
		if (pan > 2) pan -= 4;
		else if (pan < -2) pan += 4;
		// minPanZero ranges over [-2, 0] and maxPanZero over [0, 2]. At pan 0.5 the left gain is
		// 0.5 and the right gain is 1; at pan 2 the left gain is -1.
		float minPanZero = pan < 0 ? (float) pan : 0;
		float maxPanZero = pan > 0 ? (float) pan : 0;

		// Copy data
		float[] input1 = inWave.data[0 % inWave.nbChannels];
		float[] input2 = inWave.data[1 % inWave.nbChannels];
		float[] output1 = outWave.data[0];
		float[] output2 = outWave.data[1];
		for (int i = 0; i < outWave.nbFrames; i++) {
			float in1 = input1[i];
			float in2 = input2[i];
			if (phaseReverse) {
				output1[i] = -(1 - maxPanZero) * in1;
				output2[i] = -(1 + minPanZero) * in2;
			}
			else {
				output1[i] = (1 - maxPanZero) * in1;
				output2[i] = (1 + minPanZero) * in2;
			}
		}

		// Copy other channels
		for (int chan = 2; chan < outWave.nbChannels; chan++) {
			// This copy only runs when the input has more than two channels, so both waves have
			// the same channel count here.
			for (int i = 0; i < outWave.nbFrames; i++) {
				outWave.data[chan][i] = inWave.data[chan][i];
			}
		}
	}
}
