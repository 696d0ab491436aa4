package org.welrano.decklight.bouncelets.audio.effect.spectrum.tone;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.bouncelets.audio.base.AudioStateSpectrumBouncelet;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrumPreset;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.PortValueSetter;
import org.welrano.decklight.bouncelets.audio.ports.Presetter;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InBoolean;
import org.welrano.decklight.ports.InDouble;

/**
 * This bouncelet has essentially no real-world use ... Still it is a neat
 * tool for audio live performances and thus included with the
 * decklight project.
 * 
 */
public class Zombify extends AudioStateSpectrumBouncelet<double[]> {

	/**
	 * This interface provides a couple of predefined modes for parameters of the
	 * zombify effect. Most parameters do not influence the effect of the algorithm
	 * itself, but affect the audio quality.
	 * 
	 * Keep in mind that the values in this setting are <strong>very
	 * approximate</strong>. First, they depend on the sampling frequency of the
	 * audio signal. Second, the quality is subject to opinion, of course.
	 * 
	 * @see #inMode
	 * @see #inBlockSize
	 * @see #inOverlap
	 * @see #inBoost
	 */
	public enum Preset implements Presetter<Zombify> {

		/**
		 * Audio quality is not very high, but ok. The really great thing is that the
		 * output is very similar to the input (at normal playback speeds) ;-) At least
		 * as long as you don't blow the device from volume.
		 */
		LIGHT() {

			@Override
			public void apply(Zombify bouncelet, PortValueSetter setter) {
				// Block size and overlap go through the setter, while boost is written to this
				// bouncelet's own port.
				setter.setBlockSize(PowerOf2.p1024);
				setter.setOverlap(PowerOf2.p4);
				setter.setPortValue(bouncelet.inBoost, true);
			}
		},

		/**
		 * Audio quality is not great ... sic. At the first hearing it seems that there
		 * is a lot of echo, but after listening for a while there is a certain pattern
		 * emerging from this noisy sample. Its the electronic sound of the devil ;-)
		 * Don't turn it up too loud!
		 */
		MEDIUM() {

			@Override
			public void apply(Zombify bouncelet, PortValueSetter setter) {
				setter.setBlockSize(PowerOf2.p512);
				setter.setOverlap(PowerOf2.p4);
				setter.setPortValue(bouncelet.inBoost, true);
			}
		},

		/**
		 * Audio quality is sub-decent. It is so bad that the output sounds a bit
		 * electronically, so you might be lucky to simulate the signal of a low-budget
		 * microphone. Obviously, there is no amplification in this setting. Hence you
		 * can safely turn it up to eleven and scare dogs.
		 */
		HARD() {

			@Override
			public void apply(Zombify bouncelet, PortValueSetter setter) {
				setter.setBlockSize(PowerOf2.p512);
				setter.setOverlap(PowerOf2.p2);
				setter.setPortValue(bouncelet.inBoost, false);
			}
		};

	}

	// ============================ Ports ============================

	/**
	 * Input audio spectrum: This port accepts an input audio spectrum to process
	 * with the putrefaction algorithm.
	 */
	public InSpectrum inAudio = new InSpectrum("in", "Input audio spectrum");

	/**
	 * Degree of the zombification (putrefaction really is). Actually, there is no
	 * such parameter. What we want to tell is how fast the zombie will die. In
	 * verbose terms: How fast does an audio decay (v = ln(1/2)/t) for a static
	 * signal (Hall effect) with this duration (t). If t is small, then the effect
	 * is putrefying super hard.
	 */
	public InDouble inDegree = new InDouble("degree", "Degree of putrefaction", 1.7, 1.0, 2.0);

	/**
	 * Auto boost: If this parameter is set, then the output audio signal is
	 * amplified to avoid the "deaf tinnitus" effect. Of course, if the input signals
	 * has lots of noisy parts, then the output might be garbage.
	 */
	public InBoolean inBoost = new InBoolean("boost", "Boost amplitude", true);

	/**
	 * Presets for audio quality and other parameters. If you tune this parameter,
	 * then the following spectrum parameters are automatically set accordingly:
	 * {@link #inBlockSize} and {@link #inOverlap} as well as {@link #inBoost}. The
	 * presets are described in-depth by the {@link Preset} enum.
	 */
	public InSpectrumPreset<Zombify, Preset> inMode = new InSpectrumPreset<>(Preset.class, "mode", "Reincarnation type",
			Preset.LIGHT);

	/**
	 * Output audio spectrum: The zombified audio is provided at this port.
	 */
	public OutSpectrum outAudio = new OutSpectrum("out", "Zombified audio spectrum");

	// ===================== Bouncelet Life-Cycle ====================

	/**
	 * Constructor
	 */
	public Zombify() {
		super("audio.effect.spectrum.tone.zombify", "Hehe :-)");
		super.setSkillType(SkillType.ADVANCED);

		inDegree.setSkillType(SkillType.SIMPLIFIED);
		inMode.setSkillType(SkillType.SIMPLIFIED);
		inBoost.setSkillType(SkillType.EXPERT);
	}

	/**
	 * Checks for modifications:
	 * 
	 * 1) if the size of the input data changes, e.g. due to a spectrum preset
	 * 
	 * 2) if the degree of the effect changes
	 * 
	 */
	@Override
	public boolean checkForChanges() {
		boolean changes = false;

		// If the size of the spectrum does not match ...
		SpectrumData spectrum = inAudio.peek();
		// A change in bin or channel count resets the sizes and the loudness corrections and
		// returns true, so the states are rebuilt from the new nbBins. The corrections restart at
		// zero and build up again over the next blocks.
		if (spectrum.nbBins != nbBins || spectrum.nbChannels != nbChannels) {
			nbBins = spectrum.nbBins;
			nbChannels = spectrum.nbChannels;
			corrections = new float[spectrum.nbChannels];
			changes = true;
		}

		// Calculate the factor if a parameter is modified (duration relative to 128 samples at 44.1 kHz):
		if (changes || inDegree.isModified()) {
			// The duration is counted in units of 128 samples at 44.1 kHz. Example: degree 1.7 and
			// a duration of 1024/44100 s (8 units) give 0.7 * 8 = 5.6, so 0.5^5.6 ≈ 0.0206, and
			// 0.0206 * 1000 * 0.0232 ≈ 0.48.
			double degree = (inDegree.read().doubleValue() - 1.0) * spectrum.getRealDuration() / 0.0029024943310657597;
			factor = Math.pow(0.5, degree);
			factor = factor * 1000.0 * spectrum.getRealDuration();
		}

		// Boost is updated independently of the size check. It stays at 1.0 until the port reports
		// a modification.
		if (inBoost.isModified()) {
			boost = inBoost.read().booleanValue() ? 2.0f : 1.0f;
		}

		// return whether the engines must be recreated or not
		return changes;
	}

	// ========================== Processing =========================

	/** Number of channels. May be used globally for all channels */
	private int nbChannels = 0;

	/** Number of bins. May be used globally for all channels */
	private int nbBins = 0;

	/** Factor used for the Hall effect */
	private double factor;

	/** Corrections for loudness */
	private float[] corrections;

	/** Factor used to amplify the vector */
	private float boost = 1.0f;

	@Override
	protected double[][] createStates(int nbChans) {
		// Each channel gets a zero-filled magnitude state sized by the nbBins set in
		// checkForChanges().
		return new double[nbChans][nbBins];
	}

	@Override
	public void process(double[] state, int chan, Cmplx[] input, Cmplx[] output) {
		double srcEnergy = 0;
		double dstEnergy = 0;

		for (int i = 0; i < input.length; i++) {
			srcEnergy += input[i].powerMag();

			double norm = input[i].magApprox();
			double delta = norm - state[i];

			if (delta > 0.0) {
				delta *= factor;
			} else if (delta < 0.0) {
				delta *= factor;
			}

			// Both branches scale by the same factor, so the state moves the fraction factor of
			// the way toward the current magnitude.
			double newNorm = state[i] + delta;
			// The stored magnitude never goes negative.
			if (newNorm < 0.0) {
				newNorm = 0.0;
			}

			// Now adapt the output by this factor:
			double ratio = (norm > 0.001) ? newNorm / norm : 1.0;

			output[i].set(input[i]);
			// Only the part of the bin not yet absorbed by the state passes. Example: norm 2,
			// state 1, factor 0.5 give newNorm 1.5, ratio 0.75, so the bin is scaled by 0.25.
			output[i].mul((float) (1.0 - ratio));
			dstEnergy += output[i].powerMag();
			state[i] = newNorm;
		}

		// Boost loudness
		if ((float) dstEnergy > 0) {
			// The square root of the energy ratio restores the input loudness, and boost doubles
			// it when enabled.
			float newCorrection = (float) Math.sqrt(srcEnergy / dstEnergy) * boost;
			// When the correction reaches 100 or more, the block is left unscaled and the stored
			// correction is kept unchanged.
			if (newCorrection < 100) {
				// This is exponential smoothing with weight 0.1. After a reset to 0, the first
				// block gets only a tenth of the computed correction.
				float correction = corrections[chan] * 0.9f + newCorrection * 0.1f;
				corrections[chan] = correction;
				for (int i = 0; i < output.length; i++) {
					output[i].mul(correction);
				}
			}
		}
	}
}
