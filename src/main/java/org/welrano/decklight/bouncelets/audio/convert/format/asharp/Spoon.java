/*
 * Turns a stream of shiftSize-sample chunks into overlapping spectra. Each call stores the chunk
 * in a circular buffer of blockSize samples and multiplies the buffer, oldest sample first, by a
 * shrunk Hann window. It then runs a real forward FFT into blockSize/2+1 bins. Calls must arrive
 * in stream order, since each result depends on the previous blockSize-shiftSize samples.
 */
package org.welrano.decklight.bouncelets.audio.convert.format.asharp;

import org.welrano.common.dsp.BooFFT;
import org.welrano.common.dsp.Windows;
import org.welrano.common.math.Cmplx;

public class Spoon {

	private final int blockSize;
	
	private final int shiftSize;
	
	private final int nbBins;
	
	private float[] inBuffer;
	
	private int inIndex;
	
	private float[] window;
	
	private float[] block;
	
	private BooFFT fft;
	
	public Spoon(int blockSize, int shiftSize, float analysisShrink, boolean enableEnrgyCorrection) {
		this.blockSize = blockSize;
		this.shiftSize = shiftSize;
		// A real input of blockSize samples gives blockSize/2+1 complex bins; for example, 128
		// samples give 65 bins.
		this.nbBins = blockSize / 2 + 1;
		this.inBuffer = new float[blockSize];
		this.window = new float[blockSize];
		Windows.fillShrunkWindow(window, Windows.HannCoefs, analysisShrink, enableEnrgyCorrection);
		this.block = new float[blockSize];
		this.fft = BooFFT.getInstance(blockSize / 2);
	}
	
	public void process(float[] input, Cmplx[] result) {
		if (input.length != shiftSize) {
			throw new IllegalArgumentException();
		}
		
		if (result.length != nbBins) {
			throw new IllegalArgumentException();
		}
		
		// Update internal input record
		System.arraycopy(input, 0, inBuffer, inIndex, shiftSize);
		
		// Advance the input circular buffer
		inIndex = (inIndex + shiftSize) % blockSize;
		
		// Apply window, starting from the oldest sample
		for (int i=0; i<blockSize; i++) {
			block[i] = inBuffer[(i+inIndex)%blockSize] * window[i];
		}
		
		// Go frequency domain !
		fft.forwR2C(block, result);
	}
	
	/**
	 * A new sample first reaches the end of the block, so it takes blockSize-shiftSize samples to
	 * cross the window.
	 */
	public int getSampleLatency() {
		return blockSize - shiftSize;
	}
}
