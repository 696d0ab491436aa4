package org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.charmed;

import java.util.Arrays;

import org.welrano.common.dsp.BooFFT;
import org.welrano.common.dsp.Windows;
import org.welrano.common.math.Cmplx;

/**
 * Base of the short-time Fourier engines. wave2spectrum pushes one hop of input into the analysis
 * window and transforms it into spectrum (windowSize / 2 + 1 bins). spectrum2wave transforms a
 * spectrum back, overlap-adds it into a ring buffer owned by the caller (one per resynthesised
 * stream) and hands out the finished hop. The analysis window is Hann unless flatAnalysis is set,
 * the synthesis window is flat unless hannSynthesis is set; output is divided by the summed window
 * product, so an unmodified spectrum comes back at unity gain.
 */
public abstract class FourierEngine {

	private final int windowSize;
	private final int shiftSize;
	protected final Cmplx[] spectrum;

	private final BooFFT fft;
	private final float[] analysisWindow;
	private final float[] synthesisWindow;
	private final float[] inverseWindow;
	private final float[] incoming;
	private final float[] block;

	protected FourierEngine(int windowSize, int shiftSize, boolean flatAnalysis, boolean hannSynthesis) {
		this.windowSize = windowSize;
		this.shiftSize = shiftSize;
		this.spectrum = Cmplx.newArray(windowSize / 2 + 1);
		this.fft = BooFFT.getInstance(windowSize / 2);
		this.analysisWindow = window(windowSize, !flatAnalysis);
		this.synthesisWindow = window(windowSize, hannSynthesis);
		this.inverseWindow = new float[shiftSize];
		Windows.fillInverseWindow(analysisWindow, synthesisWindow, inverseWindow, windowSize, shiftSize);
		this.incoming = new float[windowSize];
		this.block = new float[windowSize];
	}

	private static float[] window(int size, boolean hann) {
		float[] result = new float[size];
		if (hann)
			Windows.fillWindow(result, size, Windows.HannCoefs);
		else
			Arrays.fill(result, 1f);
		return result;
	}

	protected abstract void process(Cmplx[] spectrum);

	/**
	 * Appends input[offset .. offset + length) (one hop) to the analysis window and fills spectrum.
	 */
	protected void wave2spectrum(float[] input, int offset, int length) {
		System.arraycopy(incoming, length, incoming, 0, windowSize - length);
		System.arraycopy(input, offset, incoming, windowSize - length, length);
		for (int i = 0; i < windowSize; i++)
			block[i] = incoming[i] * analysisWindow[i];
		fft.forwR2C(block, spectrum);
	}

	/**
	 * Overlap-adds the inverse of spectrum into mergeBuffer (windowSize samples, used as a ring
	 * starting at mergeIndex), writes the completed hop of length samples to out[offset ..] and
	 * returns the ring index for the next call.
	 */
	protected int spectrum2wave(Cmplx[] spectrum, float[] mergeBuffer, int mergeIndex, float[] out, int offset,
			int length) {
		fft.backC2R(spectrum, block);
		// The older part accumulates; the newest hop replaces what was left there a full window ago.
		for (int i = 0; i < windowSize; i++) {
			int p = (mergeIndex + i) % windowSize;
			float value = block[i] * synthesisWindow[i];
			mergeBuffer[p] = i < windowSize - length ? mergeBuffer[p] + value : value;
		}
		for (int i = 0; i < length; i++)
			out[offset + i] = mergeBuffer[(mergeIndex + i) % windowSize] * inverseWindow[i];
		return (mergeIndex + length) % windowSize;
	}
}
