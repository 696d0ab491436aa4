/*
 * Copies an input spectrum to the output, then swaps pairs of bins that lie below a cutoff. The
 * highest input sets the cutoff and the amount input sets how many swaps are made. The random
 * generator is reseeded from seed on every process call, and only setup changes seed, so the swap
 * pattern stays fixed until setup runs again.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.tone;

import java.util.Random;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.bouncelets.audio.base.AudioMonoSpectrumBouncelet;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;

public class Shake extends AudioMonoSpectrumBouncelet {

	public InSpectrum					inAudio	= new InSpectrum("in",
													"Input audio spectrum");

	public InDouble						inAmount	= new InDouble("amount",
															"Shake amount", 0.25,
															0.0, 1.0);

	public InDouble						inHighest		= new InDouble(
																"highest",
																"Highest frequency (relative to Nyquist)",
																0.3, 0.1, 1.0);

	public OutSpectrum					outAudio	= new OutSpectrum("out",
															"Output audio spectrum");

	private Random						random;
	private int							seed		= 0;

	public Shake() {
		super("audio.effect.spectrum.tone.shake", "Shake random bin positions",
				false);
		super.setSkillType(SkillType.ADVANCED);
		inHighest.setScaleType(ScaleType.LOG2);
		inAmount.setSkillType(SkillType.SIMPLIFIED);
	}

	@Override
	public void init() {
		super.init();
		this.random = new Random();
	}

	@Override
	protected void setup() {
		seed++;
	}

	@Override
	public void process(Cmplx[] input, Cmplx[] output) {
		assert input.length == output.length;
		// highest is a bin count, not a frequency: with 512 bins and 0.3, highest is 153, so only
		// bins 0 to 152 are swapped, and an amount of 0.25 gives 19 swaps.
		int highest = (int) (output.length * inHighest.read().doubleValue());
		double amount = inAmount.read().doubleValue();
		int count = (int) (highest * amount / 2.0);
		// Reseeding here makes repeated process calls between two setup calls produce identical
		// swaps.
		random.setSeed(seed);
		// When the call is in place, the bins are already in output, so the copy is skipped.
		if (input != output) {
			for (int i = 0; i < output.length; ++i) {
				output[i].set(input[i]);
			}
		}
		for (int i = 0; i < count; ++i) {
			// Make ss generate values biased towards 0
			double ss = Math.expm1(random.nextDouble())
					/ (Math.E - 1.0);
			assert ss >= 0.0 && ss <= 1.0;
			int index1 = ((int) (ss * highest)) % highest;
			// The partner offset is Gaussian and scaled by count, so a larger amount makes more
			// swaps and also spreads them further apart.
			int index2 = index1
					+ (int) (random.nextGaussian() * count);
			if (index2 < 0) {
				// Negative indexes wrap to the top of the range: with highest 153, an index of -5
				// becomes (153 - 5) % 153 = 148.
				index2 = (highest - (-index2) % highest) % highest;
			} else if (index2 >= highest) {
				index2 %= highest;
			}
			if (index1 != index2) {
				output[index1].swapWith(output[index2]);
			}
		}
	}
}
