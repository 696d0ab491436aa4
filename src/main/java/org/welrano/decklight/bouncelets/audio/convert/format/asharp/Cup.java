/*
 * Rebuilds time-domain audio from successive spectra by inverse FFT and windowed overlap-add. Each
 * processAdd call consumes one spectrum of blockSize / 2 + 1 bins and adds shiftSize finished
 * samples into the caller's array. Calls must follow one another hop by hop, since outBuffer and
 * outIndex carry the overlapping tails between them. The analysis and synthesis Hann windows,
 * optionally shrunk, determine invWindow, which rescales each emitted hop.
 */
package org.welrano.decklight.bouncelets.audio.convert.format.asharp;

import org.welrano.common.dsp.BooFFT;
import org.welrano.common.dsp.Windows;
import org.welrano.common.math.Cmplx;

public class Cup {
    private final int     blockSize;
    private final int     shiftSize;
    private final int     nbBins;
    private final float   analysisShrink;
    private final boolean enableEnergyCorrection;
    private BooFFT        fft;
    private float[]       block;
    private float[]       synthesisWindow;
    private float[]       invWindow;
    private float[]       outBuffer;
    private int           outIndex;

    public Cup(int blockSize, int shiftSize, float analysisShrink, float synthesisShrink, boolean energyCorrection) {
        this.blockSize = blockSize;
        this.shiftSize = shiftSize;
        this.nbBins = blockSize / 2 + 1;
        this.analysisShrink = analysisShrink;

        fft = BooFFT.getInstance(blockSize / 2);
        block = new float[blockSize];

        synthesisWindow = new float[blockSize];
        float[] analysisWindow = new float[blockSize];
        invWindow = new float[shiftSize];
        Windows.fillShrunkWindow(analysisWindow, Windows.HannCoefs, analysisShrink, energyCorrection);
        Windows.fillShrunkWindow(synthesisWindow, Windows.HannCoefs, synthesisShrink);
        Windows.fillInverseWindow(analysisWindow, synthesisWindow, invWindow, blockSize, shiftSize);

        outBuffer = new float[blockSize];
        enableEnergyCorrection = energyCorrection;
    }

    public void processAdd(Cmplx[] spectrum, float[] output) {
        if (spectrum.length != nbBins) throw new IllegalArgumentException();
        if (output.length != shiftSize) throw new IllegalArgumentException();

        fft.backC2R(spectrum, block);
	float energyCorrection = 1.0f;
	
	// boost shrunk analysis windows by the block/cell energy ratio, capped at sqrt(shrink)
	if (analysisShrink > 1.0f && enableEnergyCorrection) {
            float maxCorrection = (float)Math.sqrt(analysisShrink);
            // Example: blockSize 4096 and shrink 4 give a centred cell of 1024 samples, from 1536
            // to 2560, and a cap of 2.
            int cellSize = (int)(blockSize / analysisShrink + 0.5f);
            int cellStart = (blockSize - cellSize) / 2;
            int cellStop = cellStart + cellSize;
            float cellEnergy = 0;
            float blockEnergy = 0;
            for (int i = 0; i < blockSize; i++) {
		float p = block[i] * block[i];
		blockEnergy += p;
		if (i >= cellStart && i < cellStop) cellEnergy += p;
            }
            // An all-zero cell leaves the correction at 1 instead of dividing by zero.
            if (cellEnergy > 0) {
		energyCorrection = (float)Math.sqrt(blockEnergy / cellEnergy);
		if (energyCorrection > maxCorrection) energyCorrection = maxCorrection;
            }
	}

        // Slots that still overlap tails of earlier blocks accumulate; the last shiftSize slots
        // were emitted by the previous call, so they are overwritten to start fresh.
        for (int i = 0; i < blockSize - shiftSize; i++) {
            outBuffer[(outIndex + i) % blockSize] += block[i] * synthesisWindow[i] * energyCorrection;
        }
        for (int i = blockSize - shiftSize; i < blockSize; i++) {
            outBuffer[(outIndex + i) % blockSize] = block[i] * synthesisWindow[i] * energyCorrection;
        }
        // Adds rather than overwrites, and indexes without wrapping, so blockSize must be a
        // multiple of shiftSize; these slots received their last overlapping block in this call.
        for (int i = 0; i < shiftSize; i++) output[i] += outBuffer[i + outIndex] * invWindow[i];
        outIndex = (outIndex + shiftSize) % blockSize;
    }
}
