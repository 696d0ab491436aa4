/*
 * Generates band-limited noise: random samples from the selected distribution are passed in place
 * through a Chebyshev type 1 band-pass FilterEngine. setup runs at the start of every block and
 * redesigns the filter only when the center, width, strength or ripple port reports a change.
 * Otherwise the same filter object is reused from block to block. generate needs setup to have
 * created the filter before process is called.
 */
package org.welrano.decklight.bouncelets.audio.synth.wave;

import java.util.Random;

import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.effect.wave.filter.FilterEngine;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;
import org.welrano.decklight.ports.InInt;
import org.welrano.decklight.ports.InputPort;

public class Wind extends WaveGeneratorBouncelet {
	/**
	 * Same three distributions and ranges as WhiteNoise.PdfType.
	 */
	static public enum PdfType {
		RECTANGULAR {
			@Override
			public float next(Random rnd) {
				return rnd.nextFloat() - 0.5f;
			}
		},
		TRIANGULAR {
			@Override
			public float next(Random rnd) {
				return rnd.nextFloat() + rnd.nextFloat() - 1f;
			}
		},
		GAUSSIAN {
			@Override
			public float next(Random rnd) {
				double result;
				do {
					result = rnd.nextGaussian() * 0.25;
				} while (result < -1 || result > 1);
				return (float) result;
			}
		};

		public abstract float next(Random rnd);
	}

	public InputPort<PdfType> inPdfType = new InputPort<PdfType>(PdfType.class, "Distribution (pdf)",
			"Probability density function to use for noise",
			PdfType.TRIANGULAR);
	public InDouble inFrequency = new InDouble("center",
			"Center frequency [Hz]", 440, 1, AudioConfig.MAX_FREQUENCY);
	public InDouble inWidth = new InDouble("bandwidth",
			"Band width [Hz]", 1000, 1, 22000);
	public InInt inStrength = new InInt("strength",
			"Filter strength", 4, 1, 10);
	public InDouble inRipple = new InDouble("ripple",
			"Pass-band ripple (Chebyshev1) [dB]", 1, 0, 10);

	private final Random rnd = new Random();

	private FilterEngine filter;

	public Wind() {
		super("audio.synth.wave.wind", "Generate band-filtered white noise",
				"Wind");

		inPdfType.setSkillType(SkillType.ADVANCED);
		inFrequency.setScaleType(ScaleType.LOG2);
		inWidth.setScaleType(ScaleType.CUBEROOT);

		inStrength.setSkillType(SkillType.ADVANCED);
		inRipple.setSkillType(SkillType.ADVANCED);

	}

	private void setup() {
		if (inFrequency.isModified() || inWidth.isModified()
				|| inStrength.isModified() || inRipple.isModified()) {
			final double frequency = inFrequency.read();
			final double width = inWidth.read();
			final int strength = inStrength.read();
			final double ripple = inRipple.read();

			// The band is centered on the frequency. Center 440 with width 1000 gives -60..940,
			// which is then clamped to 20..940 Hz.
			double lowCut = frequency - width / 2;
			if (lowCut < 20)
				lowCut = 20;
			double highCut = frequency + width / 2;
			// The upper edge is capped at AudioConfig.MAX_FREQUENCY, so a wide band near the top
			// becomes one-sided.
			if (highCut > AudioConfig.MAX_FREQUENCY)
				highCut = AudioConfig.MAX_FREQUENCY;

			// The filter has twice as many sections as the strength value. A new engine is
			// allocated only when the section count differs, and an existing one is simply
			// reinitialized.
			if (filter == null || filter.getNbSections() != strength * 2)
				filter = new FilterEngine(strength * 2);

			filter.initChebyshev1Band(AudioConfig.getSampleRate(), lowCut,
					highCut, ripple);
		}
	}

	@Override
	public void generate(float[] samples, float sampleRate) {
		setup();
		final PdfType pdfType = inPdfType.read();

		for (int i = 0; i < samples.length; i++) {
			samples[i] = pdfType.next(rnd);
		}

		// Filters in place, with the same array as both input and output.
		filter.process(samples, samples);
	}
}
