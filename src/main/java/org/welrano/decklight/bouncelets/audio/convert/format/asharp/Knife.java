/*
 * Splits audio into a short and a long part using a short-time Fourier transform. For each hop of
 * shiftSize samples, forwardSTFT shifts the hop into a circular block and transforms it. The
 * EdgeExtractor analyses the source spectra, then splits each input spectrum into short and long
 * spectra, and overlapAdd turns each back into shiftSize samples. inIndex and outIndex advance
 * once per hop after all channels, so channels share ring positions, and calls must come hop after
 * hop in time order.
 */
package org.welrano.decklight.bouncelets.audio.convert.format.asharp;

import org.welrano.common.dsp.BooFFT;
import org.welrano.common.dsp.Windows;
import org.welrano.common.math.Cmplx;
import org.welrano.decklight.bouncelets.audio.base.AudioMath;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.time.EdgeExtractor;

public class Knife {
	/**
	 * Limit passed to the extractor: 50 dB converted to a linear level.
	 */
	private static final float MAX_JUMP = (float) AudioMath.dbToLevel(50.0);
	private final int nbChans;
	private final int blockSize;
	private final int shiftSize;
	private EdgeExtractor engine;
	private float[][] inBuffer;
	private float[][] srcBuffer;
	private int inIndex;
	private BooFFT fft;
	private Cmplx[][] inSpectrum;
	private Cmplx[][] srcSpectrum;
	private Cmplx[] shortx;
	private Cmplx[] longx;
	private float[] outBuffer;
	private float[][] outShort;
	private float[][] outLong;
	private int outIndex;
	private float correction;

	public Knife(int nbChans, KnifeInfo info) {
		this(nbChans, info, false);
	}

	public Knife(int nbChans, KnifeInfo info, boolean enableMonitorMode) {
		this.nbChans = nbChans;
		this.blockSize = info.blockSize;
		this.shiftSize = info.shiftSize;

		int nbBins = blockSize / 2 + 1;
		engine = new EdgeExtractor(nbChans, nbBins, info.minimizerLength,
				info.averagerLength, info.sensivityDb, info.attackTime,
				info.attackSpeedDb,
				info.minSpan, info.spread, info.hard, true, MAX_JUMP);

		inBuffer = new float[nbChans][blockSize];
		fft = BooFFT.getInstance(blockSize / 2);
		inSpectrum = Cmplx.newArray(nbChans, nbBins);
		if (enableMonitorMode) {
			srcBuffer = new float[nbChans][blockSize];
			srcSpectrum = Cmplx.newArray(nbChans, nbBins);
		}
		shortx = Cmplx.newArray(nbBins);
		longx = Cmplx.newArray(nbBins);
		outBuffer = new float[blockSize];
		outShort = new float[nbChans][blockSize];
		outLong = new float[nbChans][blockSize];

		// Scale for the summed overlapping windows, driven by the overlap factor, e.g. 4096 / 1024
		// = 4.
		correction = Windows.getHannCorrection(blockSize / shiftSize, 2);
	}

	public void processMonitored(float[][] source, float[][] input,
			float[][] outShort, float[][] outLong) {
		// Walks the block hop by hop; the input length must be a multiple of shiftSize, or the
		// last copy runs past the end of the array.
		for (int offset = 0; offset < input[0].length; offset += shiftSize)
			processMonitored(source, input, outShort, outLong, offset);
	}

	public void process(float[][] source, float[][] input, float[][] outShort,
			float[][] outLong) {
		for (int offset = 0; offset < input[0].length; offset += shiftSize)
			process(source, input, outShort, outLong, offset);
	}

	/**
	 * Here resShort and resLong receive the output, while the outShort and outLong fields hold the
	 * overlap-add history; the public overloads' parameters of the same names shadow those fields.
	 */
	private void processMonitored(float[][] source, float[][] input,
			float[][] resShort, float[][] resLong, int offset) {
		for (int chan = 0; chan < nbChans; chan++) {
			forwardSTFT(source[chan], offset, srcBuffer[chan], inIndex,
					srcSpectrum[chan]);
			forwardSTFT(input[chan], offset, inBuffer[chan], inIndex,
					inSpectrum[chan]);
		}
		// Monitored mode analyses the source and input spectra together, each taken from its own
		// ring buffer.
		engine.analyseMonitored(srcSpectrum, inSpectrum);
		for (int chan = 0; chan < nbChans; chan++) {
			engine.processSplitted(inSpectrum[chan], chan, shortx, longx);
			overlapAdd(shortx, outShort[chan], outIndex, resShort[chan], offset);
			overlapAdd(longx, outLong[chan], outIndex, resLong[chan], offset);
		}
		inIndex = (inIndex + shiftSize) % blockSize;
		outIndex = (outIndex + shiftSize) % blockSize;
	}

	private void process(float[][] source, float[][] input, float[][] resShort,
			float[][] resLong, int offset) {
		for (int chan = 0; chan < nbChans; chan++) {
			forwardSTFT(source[chan], offset, inBuffer[chan], inIndex,
					inSpectrum[chan]);
		}
		engine.analyseSplitted(inSpectrum);
		// When input differs from source, its hop is written over the source's at the same ring
		// position, and its spectrum replaces the analysed one before splitting.
		if (input != source) {
			for (int chan = 0; chan < nbChans; chan++) {
				forwardSTFT(input[chan], offset, inBuffer[chan], inIndex,
						inSpectrum[chan]);
			}
		}
		for (int chan = 0; chan < nbChans; chan++) {
			engine.processSplitted(inSpectrum[chan], chan, shortx, longx);
			// A null result array skips that part's synthesis entirely, including its overlap-add
			// history.
			if (resShort != null)
				overlapAdd(shortx, outShort[chan], outIndex, resShort[chan],
						offset);
			if (resLong != null)
				overlapAdd(longx, outLong[chan], outIndex, resLong[chan],
						offset);
		}
		inIndex = (inIndex + shiftSize) % blockSize;
		outIndex = (outIndex + shiftSize) % blockSize;
	}

	private void forwardSTFT(float[] input, int offset, float[] inBuffer,
			int inIndex, Cmplx[] result) {
		System.arraycopy(input, offset, inBuffer, inIndex, shiftSize);
		// Advances only the local copy so the transform starts at the oldest sample; the field
		// moves later, once per hop.
		inIndex = (inIndex + shiftSize) % blockSize;
		fft.forwR2C(inBuffer,inIndex, blockSize, result);
		Windows.convolveHann(result);
	}

	private void overlapAdd(Cmplx[] spectrum, float[] olaBuffer, int olaIndex,
			float[] output, int offset) {
		Windows.convolveHann(spectrum);
		fft.backC2R(spectrum, outBuffer);
		// Slots still overlapping later blocks accumulate; the last shiftSize slots held samples
		// emitted a block ago and are overwritten.
		for (int i = 0; i < blockSize - shiftSize; i++) {
			olaBuffer[(i + olaIndex) % blockSize] += outBuffer[i];
		}
		for (int i = blockSize - shiftSize; i < blockSize; i++) {
			olaBuffer[(i + olaIndex) % blockSize] = outBuffer[i];
		}
		for (int i = 0; i < shiftSize; i++) {
			output[i + offset] = olaBuffer[(i + olaIndex) % blockSize]
					* correction;
		}
	}

	public int getSampleLatency() {
		return blockSize - shiftSize;
	}
}
