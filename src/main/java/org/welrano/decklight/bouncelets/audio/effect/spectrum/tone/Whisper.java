/*
 * Randomizes the phases of spectrum bins for each channel, blending the rotated bins with the
 * originals according to amount. Each channel owns its own Random seeded with 0, so every channel
 * draws the same reproducible sequence. When the window or amount changes, setup builds a
 * flattened copy of the analysis window, pulled toward its average by amount. The first and last
 * bins always pass through unchanged.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.tone;

import java.util.Random;

import org.welrano.common.dsp.UnityRoots;
import org.welrano.common.math.Cmplx;
import org.welrano.decklight.bouncelets.audio.base.AudioStateSpectrumBouncelet;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;
import org.welrano.utils.Log;

public class Whisper extends AudioStateSpectrumBouncelet<Random> {
	
	public InSpectrum		inData					= new InSpectrum("in", "Input audio spectrum");

	public InDouble			inAmount					= new InDouble("amount", "Whisper amount", 0.75, 0.0, 1.0);
	
	public OutSpectrum		outData					= new OutSpectrum("out", "Output audio spectrum");

	/**
	 * Size of the table of complex factors. process picks one factor per bin uniformly from this
	 * table.
	 */
	private static final int NB_ROOTS = 4096;
	private Cmplx[]			roots;
	private Cmplx			work;
	/**
	 * Holds the flattened window that setup builds.
	 */
	private WindowInfo 	windowing;
	
	public Whisper() {
		super("audio.effect.spectrum.tone.whisper", "Randomize the phases", true);
		super.setSkillType(SkillType.ADVANCED);
		inAmount.setSkillType(SkillType.SIMPLIFIED);
	}

	@Override
	public void init() {
		super.init();
		roots = UnityRoots.getInstance().getRoots(NB_ROOTS, NB_ROOTS);
		work = Cmplx.newCmplx();
	}

	@Override
	protected Random[] createStates(int nbChans) {
		Random[] result = new Random[nbChans];
		for (int i = 0; i < result.length; ++i) {
			result[i] = new Random(0L);
		}
		return result;
	}

	@Override
	public boolean checkForChanges() {
		// Always false, so this bouncelet never reports a change on its own.
		return false;
	}

	@Override
	public void setup(boolean changes) {
		super.setup(changes);
		SpectrumData spectrum = inData.peek();
		if (spectrum.windowing.isWindowModified() || inAmount.isModified()) {	
			Log.debug("Rebuilding whisper window");
			float[] inShape = spectrum.windowing.getWindow();
			float[] outShape = new float[inShape.length];
			float weight = (float) inAmount.read().doubleValue();
			float avg = 0.0f;
			for (int i = 0; i < inShape.length; ++i) {
				avg += inShape[i];
			}
			// Example: the window [0, 1, 1, 0] has an average of 0.5. With weight 0.75, each value
			// becomes 0.375 + 0.25 * x, giving [0.375, 0.625, 0.625, 0.375].
			avg /= inShape.length;
			for (int i = 0; i < inShape.length; ++i) {
				outShape[i] = (avg * weight) + (inShape[i] * (1.0f - weight));
			}	
			// Copies the incoming window info before replacing its window, so the input spectrum's
			// own window is not overwritten.
			windowing = new WindowInfo(spectrum.windowing);
			windowing.setWindow(outShape);
		} else {
			// Reuses the window built earlier and only marks it as unchanged.
			windowing.setWindowModified(false);
		}
	}

	@Override
	public void process(Random state, int chan, Cmplx[] input, Cmplx[] output) {
		assert input.length == output.length;
		// The first and last bins are copied as they are, without phase rotation.
		output[0].set(input[0]);
		output[output.length - 1].set(input[output.length - 1]);
		float amount = (float) inAmount.read().doubleValue();
		// At full amount, each bin is only rotated, so its magnitude is kept.
		if (amount == 1.0f) {
			for (int i = 1; i < output.length - 1; ++i) {
				output[i].set(input[i]);
				int phase = state.nextInt(NB_ROOTS);
				output[i].mul(roots[phase]);
			}
		} else if (amount != 0.0f) {
			// Linear mix: at 0.25, the output is 0.75 of the input plus 0.25 of the rotated bin.
			// Mixing two different phases can lower the magnitude.
			float keep = 1.0f - amount;
			for (int i = 1; i < output.length - 1; ++i) {
				work.set(input[i]);
				int phase = state.nextInt(NB_ROOTS);
				work.mul(roots[phase]);
				output[i].set(
						(input[i].re * keep) + (work.re * amount),
						(input[i].im * keep) + (work.im * amount)
						);
			}
		} else {
			// At amount 0, the state is not advanced, so the random sequence resumes where it
			// stopped once amount rises again.
			if (input != output) {
				for (int i = 0; i < input.length; ++i) {
					output[i].set(input[i]);
				}
			}
		}
	}

}
