/*
 * Moves a frequency shape along the frequency axis in two steps per channel. First it rescales bin
 * positions by the shift ratio, using linear interpolation. Then it slides the whole curve by a
 * whole number of bins derived from the detune amount in Hz. Setup sizes the output like the input
 * and recomputes either cached parameter only when its input changes.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.shape;

import java.util.Arrays;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.FrequenciesData;
import org.welrano.decklight.bouncelets.audio.ports.InFrequencies;
import org.welrano.decklight.bouncelets.audio.ports.OutFrequencies;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;

/**
 * Shift/detune the shape
 */
public class ShapeShifter extends Bouncelet {

	public InFrequencies inFreqs = new InFrequencies("in", "Input frequencies");

	public InDouble inShiftRatio = new InDouble("shift", "Frequency scaling ratio", 1.0, 0.25, 4.0);

	public InDouble inDetune = new InDouble("detune", "Frequency shifting amount", 0.0, -11000.0, 11000.0);

	public OutFrequencies outFreqs = new OutFrequencies("out", "Output frequencies");

	private double shiftRatio;

	private int detune;

	public ShapeShifter() {
		super("audio.effect.spectrum.shape.shape-shifter",
			"Shift/detune formants");
		super.setSkillType(SkillType.ADVANCED);
		inShiftRatio.setSkillType(SkillType.SIMPLIFIED);
		inDetune.setSkillType(SkillType.ADVANCED);
		inShiftRatio.setScaleType(ScaleType.LOG2);
		inDetune.setScaleType(ScaleType.CUBEROOT);
	}

	@Override
	public void cycle() {
		setup();
		process();
	}

	private void setup() {
		FrequenciesData freqs = inFreqs.peek();
		outFreqs.prepare(freqs.nbChannels, freqs.nbBins);

		// shift ratio
		if (inShiftRatio.isModified()) {
			shiftRatio = inShiftRatio.read();
		}

		// detune offset
		if (inDetune.isModified()) {
			double amount = inDetune.read();
			// Converts Hz to a bin offset. For example, 100 Hz with 1024 frames at 44100 Hz gives
			// 2.32, which rounds to 2. Rounding is symmetric, so -100 Hz gives -2.
			detune = (int)Math.rint(amount * freqs.getNbFrames() / AudioConfig.getSampleRate());
			// Clamping to plus or minus nbBins keeps the copy length in detune non-negative for
			// arrays of nbBins entries; at the limit everything is shifted out and the curve
			// becomes all zeros.
			if (detune > freqs.nbBins) {
				detune = freqs.nbBins;
			} else if (detune < -freqs.nbBins) {
				detune = -freqs.nbBins;
			}
		}
	}

	private void process() {
		FrequenciesData inCurve = inFreqs.read();
		FrequenciesData outCurve = outFreqs.get();
		for(int chan=0; chan<inCurve.nbChannels; chan++) {
			float[] input = inCurve.data[chan];
			float[] output = outCurve.data[chan];
			shift(input, output);
			detune(output);
		}
	}

	private void shift(float[] input, float[] output) {
		// copy shifted curve
		int nq = input.length - 1;
		// Bin 0 is copied as is and the last bin is forced to zero; a source position that lands
		// on either edge bin also counts as zero.
		output[0] = input[0];
		output[nq] = 0.0f;
		for(int i=1; i<nq; i++) {
			// frequency shifting
			double src = i / shiftRatio;
			int src0 = (int)src;
			int src1 = src0 + 1;
			float w1 = (float)src - src0;
			float w0 = 1.0f - w1;

			float smp0 = 0.0f;
			if ((src0 > 0) && (src0 < nq)) {
				smp0 = input[src0];
			}
			float smp1 = 0.0f;
			if ((src1 > 0) && (src1 < nq)) {
				smp1 = input[src1];
			}
			output[i] = smp0*w0 + smp1*w1;
		}
	}

	private void detune(float[] output) {
		// System.arraycopy handles a source and destination that overlap within one array
		// correctly. With detune -2 on 10 bins, bins 2 to 9 move to 0 to 7 and bins 8 and 9 are
		// zeroed.
		if (detune < 0) {
			// partial : Detune by -X hz
			// 'XXXXXXXXXXXSSS'
			System.arraycopy(output, -detune, output, 0, output.length+detune);
			Arrays.fill(output, output.length+detune, output.length, 0.0f);
		} else if (detune > 0) {
			// partial : Detune by +X hz
			// 'SSSXXXXXXXXXXX'
			System.arraycopy(output, 0, output, detune, output.length-detune);
			Arrays.fill(output, 0, detune, 0.0f);
		}
	}

}
