/*
 * Splits each bin of a spectrum between a peaks output and a floor output by comparing its
 * magnitude with the lowest magnitude in a window around it. setup caches strength, width and lobe
 * size, prepares both outputs from the input spectrum, and sizes the magnitude cache. process
 * fills the cache and finds each bin's window minimum. It then scales the bin into peaks by a
 * clamped ratio and into floor by the remainder, so the two outputs add up to the input.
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

/**
 * Extracts frequencies which stand out from the neighbour frequencies.
 */
public class Scrape extends AudioExtractSpectrumBouncelet {
	public InSpectrum inAudio = new InSpectrum("in", "Input audio spectrum");
	public InDouble inStrength = new InDouble("strength", "Peeking strength", 1.1, 1, 2);
	public InDouble inWidth = new InDouble("width", "Coverage width", 1.02, 1, 1.1);
	public InDouble inLobeSize = new InDouble("binSize", "Main lobe bin size", 1.0, 0.0, 2.0);

	public OutSpectrum outNoise = new OutSpectrum("noise", "Output audio floor (noise)");
	public OutSpectrum outMelody = new OutSpectrum("melody", "Output audio peaks (melody)");

	private float[] mags;
	private double strength;
	private double width;
	private double lobeSize;

	public Scrape() {
		super("audio.effect.spectrum.filter.scrape", "Extract frequencies above the neighbouring floor level");
		super.setSkillType(SkillType.ADVANCED);
		inStrength.setScaleType(ScaleType.LOG2);
		inWidth.setScaleType(ScaleType.LOG2);
		inStrength.setSkillType(SkillType.ADVANCED);
		inWidth.setSkillType(SkillType.ADVANCED);
		inLobeSize.setSkillType(SkillType.EXPERT);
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
		if (inStrength.isModified())
			strength = inStrength.read().doubleValue();
		if (inWidth.isModified())
			width = inWidth.read().doubleValue();
		if (inLobeSize.isModified())
			lobeSize = inLobeSize.read().doubleValue();
		SpectrumData inSpectrum = inAudio.peek();
		outMelody.prepare(inSpectrum);
		outNoise.prepare(inSpectrum);
		if (mags == null || mags.length != inSpectrum.nbBins)
			mags = new float[inSpectrum.nbBins];
	}

	@Override
	public void process(int chan, Cmplx[] input, Cmplx[] floor, Cmplx[] peaks) {
		assert input.length == peaks.length && input.length == floor.length;

		// cache approximate magnitudes of incoming complex values:
		for (int i = 0; i < input.length; i++)
			mags[i] = input[i].magApprox();

		// compute peak ratios:
		assert width >= 1;
		for (int i = 0; i < input.length; i++) {
			// The window grows with the bin index, spanning i/width to i*width widened by lobeSize
			// bins. For example, i 100, width 1.02 and lobeSize 1 give startd 97.04 and stopd 103,
			// so whole bins 98 to 103 are scanned and the fractional ends are interpolated.
			double startd = i / width - lobeSize;
			double stopd = i * width + lobeSize;
			int start = (int) Math.ceil(startd+0.5);
			int stop = (int) Math.floor(stopd+0.5);

			// clipp range to [0~length]
			if (start < 0)
				start = 0;
			if (stop >= input.length)
				stop = input.length - 1;

			float minMag = Float.MAX_VALUE;
			// This range can be empty (bin 0 with lobeSize 0 gives start 1 and stop 0); including
			// mags[i] below keeps minMag finite and never above mags[i].
			for (int k = start; k <= stop; k++) {
				float mag = mags[k];
				if (mag < minMag)
					minMag = mag;
			}

			{
				float mag = peekInterpolated(mags, startd);
				if (mag < minMag)
					minMag = mag;
			}
			{
				float mag = peekInterpolated(mags, stopd);
				if (mag < minMag)
					minMag = mag;
			}
			{
				float mag = mags[i];
				if (mag < minMag)
					minMag = mag;
			}

			// adjust and output peak vs floor ratios:
			if (mags[i] > 0) {
				// Since minMag is at most mags[i], the ratio is at least 0. For example, magnitude
				// 10, minimum 4 and strength 1.1 send 0.66 of the bin to peaks and 0.34 to floor.
				float peakRatio = (mags[i] - minMag) * (float) strength / mags[i];
				if (peakRatio > 1)
					peakRatio = 1;
				float floorRatio = 1 - peakRatio;

				peaks[i].set(input[i].re * peakRatio, input[i].im * peakRatio);
				floor[i].set(input[i].re * floorRatio, input[i].im * floorRatio);
			} else {
				peaks[i].set(0, 0);
				floor[i].set(0, 0);
			}
		}
	}

	/**
	 * Interpolates linearly between the two neighbouring bins, with indices clamped to the array.
	 * The weights come from the unclamped position, so -1.0 reads mags[0] and positions past the
	 * end read the last bin.
	 */
	private float peekInterpolated(float[] mags, double position) {
		int pos0 = (int) Math.floor(position);
		int pos1 = pos0 + 1;
		float w1 = (float) position - pos0;
		float w0 = 1 - w1;
		if (pos0 < 0)
			pos0 = 0;
		else if (pos0 >= mags.length)
			pos0 = mags.length - 1;
		if (pos1 < 0)
			pos1 = 0;
		else
			if (pos1 >= mags.length)
				pos1 = mags.length - 1;
		return mags[pos0] * w0 + mags[pos1] * w1;
	}
}
