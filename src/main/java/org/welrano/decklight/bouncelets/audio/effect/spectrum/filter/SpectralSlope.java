/*
 * Tilts a spectrum by a per-bin power of the bin index, then applies a gain. setup rebuilds the
 * coefficient table only when the slope or the bin count changes. process multiplies every bin of
 * its channel by its coefficient and by the gain converted from dB.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.filter;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.bouncelets.audio.base.AudioMath;
import org.welrano.decklight.bouncelets.audio.base.AudioMonoSpectrumBouncelet;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;

public class SpectralSlope extends AudioMonoSpectrumBouncelet {

	public InSpectrum inAudio = new InSpectrum("in", "Input audio spectrum");
	public InDouble inSlope = new InDouble("coldth", "Slope from DC to Nyquist [dB/octave]", 0.0, -10.0, 10.0);
	public InDouble inGain = new InDouble("gain", "Gain [dB]", 0.0, -12.0, 12.0);
	public OutSpectrum outAudio = new OutSpectrum("out", "Output audio spectrum");

	private float[] coefficients;

	public SpectralSlope() {
		super("audio.effect.spectrum.filter.spectral-slope", "DC to Nyquist frequency slope", true);
		inSlope.setSkillType(SkillType.SIMPLIFIED);
	}

	@Override
	protected void setup() {
		boolean isModified = inSlope.isModified();
		SpectrumData input = inAudio.peek();
		if (coefficients == null || input.nbBins != coefficients.length) {
			isModified = true;
		}
		if (isModified) {
			coefficients = new float[input.nbBins];
			double pinkEn = 0;
			for (int i = 0; i < coefficients.length; ++i) {
				double freq = i;
				double pink = 1.0 / Math.pow(freq, 0.5);
				if (Double.isNaN(pink) || Double.isInfinite(pink)) {
					pink = 1.0;
				}
				// Accumulates the energy of a 1/sqrt(i) curve, with bin 0 taken as 1. pinkCor then
				// scales that curve so its sum of squares equals the bin count.
				pinkEn += pink * pink;
			}
			double pinkCor = Math.sqrt(coefficients.length) / Math.sqrt(pinkEn);
			// A slope in dB per octave becomes an exponent of the bin index, at about 6 dB per
			// doubling. For example, +3 dB/octave gives exponent 0.5, so bin 8 gets sqrt(8) before
			// normalization. At bin 0, a positive exponent yields 0, a zero exponent yields 1, and
			// a negative one yields 1 through the fallback below.
			double slope = inSlope.read() / 6.0;
			double energy = 0;
			for (int i = 0; i < coefficients.length; ++i) {
				double freq = i;
				double value;
				if (slope < 0) {
					value = 1.0 / Math.pow(freq, -slope);
				} else {
					value = Math.pow(freq, slope);
				}
				if (Double.isNaN(value) || Double.isInfinite(value)) {
					value = 1.0;
				}
				coefficients[i] = (float) value;
				double expected = pinkCor / Math.pow(freq, 0.5);
				if (Double.isNaN(expected) || Double.isInfinite(expected)) {
					expected = 1.0;
				}
				energy += value * value * expected * expected;
			}
			// Scales the coefficients so that, once weighted by the normalized pink curve, their
			// sum of squares equals the bin count, whatever the slope.
			float correction = (float) (Math.sqrt(coefficients.length) / Math.sqrt(energy));
			for (int i = 0; i < coefficients.length; ++i) {
				coefficients[i] *= correction;
			}
		}
	}

	@Override
	public void process(Cmplx[] input, Cmplx[] output) {
		assert input.length == output.length;
		float gain = (float) AudioMath.dbToLevel(inGain.read());
		for (int i = 0; i < input.length; ++i) {
			output[i].set(input[i].re * coefficients[i] * gain, input[i].im * coefficients[i] * gain);
		}
	}

}
