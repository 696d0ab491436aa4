package org.welrano.decklight.bouncelets.audio.effect.spectrum.harmony;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.AudioMath;
import org.welrano.decklight.bouncelets.audio.base.AudioMonoSpectrumBouncelet;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;

/**
 * Fundamental/Odd/Even equalizer: estimates the fundamental of each spectrum (the candidate
 * between 40 and 1000 Hz whose first 5 harmonics hold the most magnitude, harmonic k weighted by
 * 0.8^(k-1) so that sub-harmonics of a pure tone lose) and gives every bin the
 * gain of its nearest harmonic: "fundamental" for the 1st, "odd" for the 3rd, 5th..., "even" for
 * the 2nd, 4th... Bins below half the fundamental, and silent spectra, pass unchanged. Needs a fine
 * resolution, e.g. 8192-sample blocks.
 */
public class FOEEqualizer extends AudioMonoSpectrumBouncelet {

	private static final double MIN_FUNDAMENTAL = 40;
	private static final double MAX_FUNDAMENTAL = 1000;
	private static final int NB_HARMONICS = 5;
	private static final double WEIGHT = 0.8;
	/** Candidate fundamentals are tried in quarter-bin steps. */
	private static final double STEP = 0.25;

	public InSpectrum inAudio = new InSpectrum("in", "Input audio spectrum");
	public InDouble inFundamental = new InDouble("fundamental", "Fundamental gain [dB]", 0, -100, 20);
	public InDouble inOdd = new InDouble("odd", "Odd harmonics gain [dB]", 0, -100, 20);
	public InDouble inEven = new InDouble("even", "Even harmonics gain [dB]", 0, -100, 20);
	public OutSpectrum outAudio = new OutSpectrum("out", "Output audio spectrum");

	private float fundamentalGain = 1;
	private float oddGain = 1;
	private float evenGain = 1;
	private float[] mags;

	public FOEEqualizer() {
		super("audio.effect.spectrum.harmony.foe-equalizer", "Equalize fundamental, odd and even harmonics", true);
		super.setSkillType(SkillType.NORMAL);
		inFundamental.setSkillType(SkillType.SIMPLIFIED);
		inOdd.setSkillType(SkillType.SIMPLIFIED);
		inEven.setSkillType(SkillType.SIMPLIFIED);
	}

	@Override
	protected void setup() {
		if (inFundamental.isModified())
			fundamentalGain = (float) AudioMath.dbToLevel0(inFundamental.read());
		if (inOdd.isModified())
			oddGain = (float) AudioMath.dbToLevel0(inOdd.read());
		if (inEven.isModified())
			evenGain = (float) AudioMath.dbToLevel0(inEven.read());
	}

	@Override
	public void process(Cmplx[] input, Cmplx[] output) {
		double fundamental = findFundamental(currentSource());
		for (int i = 0; i < input.length; i++) {
			output[i].set(input[i]);
			if (fundamental <= 0)
				continue;
			int harmonic = (int) (i / fundamental + 0.5);
			if (harmonic == 0)
				continue;
			output[i].mul(harmonic == 1 ? fundamentalGain : harmonic % 2 == 1 ? oddGain : evenGain);
		}
	}

	/**
	 * The fundamental in bins, or 0 for silence.
	 */
	private double findFundamental(Cmplx[] source) {
		int nbBins = source.length;
		if (mags == null || mags.length != nbBins)
			mags = new float[nbBins];
		for (int i = 0; i < nbBins; i++)
			mags[i] = source[i].mag();
		// Bin width of this spectrum, zero padding included.
		double binHz = AudioConfig.getSampleRate() / (2.0 * (nbBins - 1));
		double best = 0;
		double bestScore = 0;
		for (double f = Math.max(1, MIN_FUNDAMENTAL / binHz); f <= MAX_FUNDAMENTAL / binHz; f += STEP) {
			double score = 0;
			double weight = 1;
			for (int k = 1; k <= NB_HARMONICS; k++) {
				score += weight * magAt(k * f);
				weight *= WEIGHT;
			}
			if (score > bestScore) {
				bestScore = score;
				best = f;
			}
		}
		return best;
	}

	/**
	 * The magnitude at a fractional bin, interpolated linearly; 0 past the end.
	 */
	private float magAt(double bin) {
		int low = (int) bin;
		if (low + 1 >= mags.length)
			return 0;
		float w = (float) (bin - low);
		return mags[low] * (1 - w) + mags[low + 1] * w;
	}
}
