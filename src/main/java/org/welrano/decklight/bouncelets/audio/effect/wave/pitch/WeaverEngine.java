/*
 * Shifts frequencies in the Weaver manner. The input is optionally band-passed, then multiplied by
 * a quadrature carrier at a quarter of the sample rate. Both products are low-passed at that same
 * frequency, multiplied by a second quadrature carrier at a quarter of the sample rate plus the
 * shift, and summed. Each buffer goes through these steps in a fixed order: first modulation into
 * bufferA and bufferB, low-pass, second modulation, then mix. index1 and the angles persist
 * between calls, so consecutive buffers continue the same carrier phases.
 */
package org.welrano.decklight.bouncelets.audio.effect.wave.pitch;

import org.welrano.decklight.bouncelets.audio.effect.wave.filter.FilterEngine;
import org.welrano.math.FastMath;

public class WeaverEngine {

	private static final double PI2 = Math.PI * 2.0;

	private static final double PHASE_OFFSET = 1;

	private static final float UNITY = (float) (Math.sqrt(8.0) / Math.PI);

	private final double sampleRate;

	/**
	 * This is the phase increment, in radians per sample, of the second carrier.
	 */
	private double rate2;

	/**
	 * Together these hold one period of the first carrier, sampled at four points (sine and cosine
	 * at multiples of π/2) and scaled by UNITY; index1 walks through them.
	 */
	private final float[] modulator1a;
	private final float[] modulator1b;
	private int index1 = 0;

	private final FilterEngine preFilter;

	private final FilterEngine lowPassA;
	private final FilterEngine lowPassB;

	private double angle2a = PHASE_OFFSET;
	private double angle2b = PHASE_OFFSET + Math.PI / 2;

	/** first part INV result */
	private float[] bufferA;

	/** second part INV result */
	private float[] bufferB;

	public WeaverEngine(double sampleRate, int bufferSize, int filterStrength) {
		this.sampleRate = sampleRate;
		setBufferSize(bufferSize);
		preFilter = new FilterEngine(filterStrength * 2);

		// Both low-pass filters cut at a quarter of the sample rate, for example 12000 Hz at 48000
		// Hz.
		double cutFrequency = sampleRate / 4;
		lowPassA = new FilterEngine(filterStrength);
		lowPassA.initButterworthLow(sampleRate, cutFrequency);

		lowPassB = new FilterEngine(filterStrength);
		lowPassB.initButterworthLow(sampleRate, cutFrequency);

		modulator1a = new float[4];
		modulator1b = new float[4];
		for (int i = 0; i < 4; i++) {
			modulator1a[i] = (float) FastMath.fastSin(Math.PI * i / 2) * UNITY;
			modulator1b[i] = (float) FastMath.fastCos(Math.PI * i / 2) * UNITY;
		}
	}

	public void setBufferSize(int size) {
		if (bufferA == null || bufferA.length != size) {
			bufferA = new float[size];
			bufferB = new float[size];
		}
	}

	public void setShift(double shift) {
		// Example: at 48000 Hz with shift 100, freq2 is 12100 Hz and rate2 is 2π·12100/48000 ≈
		// 1.584. A shift at or below 1 - sampleRate/4 clamps freq2 to 1 Hz.
		double freq1 = sampleRate / 4;
		double freq2 = freq1 + shift;
		if (freq2 < 1) freq2 = 1;
		rate2 = PI2 * freq2 / sampleRate;

		// Both band edges move inward by |shift|; a shift of 100 gives a pass band of 115 to 21900
		// Hz.
		double lower = 15 + Math.abs(shift);
		double upper = 22_000 - Math.abs(shift);
		preFilter.initButterworthBand(sampleRate, lower, upper);
	}

	public void process(float[] input, float[] output, boolean filter) {
		if (bufferA == null || bufferB == null) throw new IllegalStateException();
		// Every buffer length must equal the size set at construction, because the work buffers
		// are not resized here.
		if (input.length != output.length || input.length != bufferA.length) throw new IllegalArgumentException();

		if (filter) {
			preFilter(input, output);
		}
		else {
			System.arraycopy(input, 0, output, 0, input.length);
		}

		applyFirstModulation(output);
		applyLowpassFilters();
		applySecondModulation();
		mixIntoOutput(output);
	}

	/**
	 * Runs the same chain as process, but in place on a single buffer and without the pre-filter.
	 */
	public void processPreFiltered(float[] buffer) {
		if (bufferA == null || bufferB == null) throw new IllegalStateException();
		if (buffer.length != buffer.length || buffer.length != bufferA.length) throw new IllegalArgumentException();

		applyFirstModulation(buffer);
		applyLowpassFilters();
		applySecondModulation();
		mixIntoOutput(buffer);
	}

	/**
	 * When the buffers are separate arrays, output is filled with the input before the band-pass
	 * runs.
	 */
	public void preFilter(float[] input, float[] output) {
		if (input != output) {
			for (int i = 0; i < input.length; i++) {
				output[i] = input[i];
			}
		}
		preFilter.processButter(input, output);
	}

	private void applyFirstModulation(float[] buffer) {
		for (int i = 0; i < bufferA.length; i++) {
			bufferA[i] = buffer[i] * modulator1a[index1];
			bufferB[i] = buffer[i] * modulator1b[index1];

			// The index wraps through 0..3 and keeps its position across calls, so the carrier
			// continues without a jump.
			index1 = (index1 + 1) % modulator1a.length;
		}
	}

	private void applyLowpassFilters() {
		lowPassA.processButter(bufferA, bufferA);
		lowPassB.processButter(bufferB, bufferB);
	}

	private void applySecondModulation() {
		for (int i = 0; i < bufferA.length; i++) {
			bufferA[i] = bufferA[i] * (float) FastMath.fastSin0(angle2a);
			bufferB[i] = bufferB[i] * (float) FastMath.fastSin0(angle2b);

			angle2a += rate2;
			// This wrap keeps angle2a near the range -π..π that is passed to fastSin0.
			if (angle2a > Math.PI) angle2a -= PI2;

			// angle2b is derived from angle2a on every sample, so it stays a quarter period ahead
			// instead of drifting on its own.
			angle2b = angle2a + Math.PI / 2;
			if (angle2b > Math.PI) angle2b -= PI2;
		}
	}

	private void mixIntoOutput(float[] output) {
		for (int i = 0; i < output.length; i++) {
			output[i] = (bufferA[i] + bufferB[i]) * 2f;
		}
	}

}
