/*
 * Fills each block with independent random samples drawn from the distribution selected on the pdf
 * port, which is read once per block.
 */
package org.welrano.decklight.bouncelets.audio.synth.wave;

import java.util.Random;

import org.welrano.decklight.ports.InputPort;

public class WhiteNoise extends WaveGeneratorBouncelet {

	/**
	 * Each constant turns a Random into one sample. RECTANGULAR is uniform on [-0.5,0.5).
	 * TRIANGULAR sums two uniforms, giving a triangular shape on [-1,1). GAUSSIAN uses standard
	 * deviation 0.25 and redraws any value outside [-1,1].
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
	private final Random rnd = new Random();

	public WhiteNoise() {
		super("audio.synth.wave.whitenoise", "Generate white noise",
				"White noise");
	}

	

	@Override
	public void generate(float[] samples, float sampleRate) {
		final PdfType pdfType = inPdfType.read();

		for (int i = 0; i < samples.length; i++) {
			samples[i] = pdfType.next(rnd);
		}
	}
}
