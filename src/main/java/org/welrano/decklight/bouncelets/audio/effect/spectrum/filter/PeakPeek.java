/*
 * Splits a spectrum into a peaks output and a floor output. setup caches the amount and bias
 * inputs and sizes the energy buffer to the input bin count. process copies the input into the
 * floor output and weights each bin's power by its relative position raised to the bias. It then
 * makes amount passes, each taking the highest-energy bin, widening a range around it, and moving
 * those bins from floor to peaks.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.filter;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.bouncelets.audio.base.AudioExtractSpectrumBouncelet;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;
import org.welrano.decklight.ports.InInt;

/**
 * Extracts the most powerfull frequencies from a spectrum.
 */
public class PeakPeek extends AudioExtractSpectrumBouncelet {
	public InSpectrum inAudio = new InSpectrum("in", "Input audio spectrum");
	public InInt inAmount = new InInt("amount", "Number of peaks to extract", 10, 1, 60);
	public InDouble inHighBias = new InDouble("bias", "High frequencies bias", 1.0, 0.1, 10.0);

	public OutSpectrum outNoise = new OutSpectrum("noise", "Output audio floor (noise)");
	public OutSpectrum outMelody = new OutSpectrum("melody", "Output audio peaks (melody)");

	private float[] energies;
	private int amount;
	private double highBias;

	public PeakPeek() {
		super("audio.effect.spectrum.filter.peak-peek", "Extract peak frequencies");
		super.setSkillType(SkillType.ADVANCED);
		inHighBias.setScaleType(ScaleType.LOG2);
		inHighBias.setSkillType(SkillType.ADVANCED);
	}

	@Override
	protected OutSpectrum getOutput1() {
		return outNoise;
	}

	@Override
	protected OutSpectrum getOutput2() {
		return outMelody;
	}

	@Override
	protected void setup() {
		super.setup();
		if (inAmount.isModified())
			amount = inAmount.read();
		if (inHighBias.isModified())
			highBias = inHighBias.read();
		SpectrumData spectrum = inAudio.peek();
		if (energies == null || energies.length != spectrum.nbBins)
			energies = new float[spectrum.nbBins];
	}

	@Override
	public void process(int chan, Cmplx[] input, Cmplx[] output1, Cmplx[] output2) {
		// Energies are computed from the spectrum returned by currentSource(), while the values
		// split between the outputs are copied from input.
		Cmplx[] source = super.currentSource();

		// output1 is also used as temporary storage for full spectrum
		for (int i = 0; i < input.length; i++) {
			output1[i].set(input[i]);
			output2[i].set(0, 0);
		}

		// compute scaled energy for each bin index
		for (int i = 0; i < source.length; i++)
			energies[i] = source[i].powerMag() * (float) Math.pow((double) i / input.length, highBias);

		// Taken bins get a negative energy, so each pass finds a different peak. The weight (i / n)^bias
		// is 0 at bin 0; with bias 1, bin 256 of 512 is weighted 0.5.
		for (int c = 0; c < amount; c++) {
			// Strict > keeps the lowest bin on ties; once every bin is taken nothing beats -1, so
			// maxBin stays 0 and its range holds only taken bins, which are skipped.
			int maxBin = 0;
			float maxEnergy = -1;
			for (int i = 0; i < output1.length; i++)
				if (energies[i] > maxEnergy) {
					maxEnergy = energies[i];
					maxBin = i;
				}

			int start = maxBin;
			int stop = maxBin;
			// Widening continues while either of the next two bins outward is lower, so a one-bin
			// bump does not stop it; it can step onto one taken bin (energy -1) and then stops
			// there, and that bin is skipped below.
			while (start > 0
					&& (energies[start - 1] < energies[start] || (start > 1 && energies[start - 2] < energies[start])))
				start--;
			while (stop < input.length - 1
					&& (energies[stop + 1] < energies[stop] || (stop < input.length - 2 && energies[stop + 2] < energies[stop])))
				stop++;
			// Bins are moved rather than scaled, so output1 plus output2 equals the input bin by
			// bin.
			for (int i = start; i <= stop; i++) {
				if (energies[i] < 0)
					continue; // already taken
				output2[i].set(output1[i]); // peak
				output1[i].set(0, 0); // floor
				energies[i] = -1;
			}
		}
	}
}
