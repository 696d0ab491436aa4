/*
 * Shifts pitch by splitting the signal with HilbertEngine into two signals and filtering each
 * through its own matching log-spaced FilterBank, band by band. Each band is then moved by a fixed
 * frequency offset with a DetuneEngine. The offset is chosen so the band's centre lands at centre
 * × ratio, and all shifted bands are summed into output.
 */
package org.welrano.decklight.bouncelets.audio.effect.wave.pitch;

import java.util.Arrays;
import java.util.Random;

import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.AudioMath;
import org.welrano.decklight.bouncelets.audio.effect.wave.filter.HilbertEngine;

public class PitchShiftRollersEngine {
	private final static double MIN_AUDIBLE_TUNE = 16;
	private final static double MAX_AUDIBLE_TUNE = 22000;
	private final static float CORRECTION = 1.4f;
	private final static float THRESHOLD = (float) AudioMath.dbToLevel(-120);

	private final double ratio;
	private final int bankSize;
	private final HilbertEngine hilbert;
	private final FilterBank filterBank1, filterBank2;
	private final DetuneEngine[] detuneEngines;
	private final float[] hilbertBuffer1, hilbertBuffer2, bandBuffer1, bandBuffer2;
	private final Random rnd = new Random();

	public PitchShiftRollersEngine(int bufferSize, double ratio, int bankSize, int analysisStrength, double minBandWidth) {
		this.ratio = ratio;
		this.bankSize = bankSize;
		double sampleRate = AudioConfig.getSampleRate();
		hilbert = new HilbertEngine(sampleRate);
		// The band range keeps shifted bands inside 16-22000. Ratio 2 gives 16-11000, ratio 0.5
		// gives 32-22000, and ratio 1 keeps 16-22000.
		double lower = ratio > 1.0 ? MIN_AUDIBLE_TUNE : MIN_AUDIBLE_TUNE / ratio;
		double upper = ratio < 1.0 ? MAX_AUDIBLE_TUNE : MAX_AUDIBLE_TUNE / ratio;
		filterBank1 = new FilterBank(lower, upper, bankSize, analysisStrength, minBandWidth);
		filterBank2 = new FilterBank(lower, upper, bankSize, analysisStrength, minBandWidth);
		detuneEngines = new DetuneEngine[bankSize];
		for (int i = 0; i < bankSize; i++) {
			double srcFreq = filterBank1.getCenterFrequency(i);
			double dstFreq = srcFreq * ratio;
			// The shift is the centre times (ratio - 1). For example, a 440 Hz centre at ratio
			// 0.99 is shifted by -4.4 Hz.
			double shift = dstFreq - srcFreq;
			detuneEngines[i] = new DetuneEngine(sampleRate, bufferSize, 0);
			detuneEngines[i].setShift(shift);
		}
		hilbertBuffer1 = new float[bufferSize];
		hilbertBuffer2 = new float[bufferSize];
		bandBuffer1 = new float[bufferSize];
		bandBuffer2 = new float[bufferSize];
	}

	public double getRatio() {
		return ratio;
	}

	public void process(float[] input, float[] output) {
		// In-place processing would break the result: output is zeroed before hilbert reads input.
		if(input == output) {
			throw new IllegalArgumentException("Cannot perform in-place");
		}
		if (input.length != output.length) {
			throw new IllegalArgumentException();
		}
		for (int i = 0; i < input.length; i++) {
			// This writes into the caller's input array.
			input[i] += (rnd.nextFloat() - 0.5f) * THRESHOLD; // Add dithering noise in the dead zone
		}
		Arrays.fill(output, 0);
		hilbert.process(input, hilbertBuffer1, hilbertBuffer2);
		for (int band = 0; band < bankSize; band++) {
			filterBank1.process(hilbertBuffer1, bandBuffer1, band);
			filterBank2.process(hilbertBuffer2, bandBuffer2, band);
			// The two band signals are combined back into bandBuffer1, which serves as both a
			// source and the destination.
			detuneEngines[band].process(bandBuffer1, bandBuffer2, bandBuffer1);
			for (int i = 0; i < output.length; i++) {
				output[i] += bandBuffer1[i] * CORRECTION;
			}
		}
	}
}
