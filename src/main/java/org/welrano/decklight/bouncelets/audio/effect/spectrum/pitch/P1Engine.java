/*
 * Shifts pitch block by block by masking a windowed FFT into per-band slices, resynthesizing each
 * slice and a 90° copy of it by overlap-add, and handing that pair to a DetuneEngine that shifts
 * the band by a fixed number of hertz. setRatio lays the bands out on a log scale between
 * minFrequency and maxFrequency and builds one detuner per band, so it must run with a ratio other
 * than the current one (initially 0) before processAdd. Each processAdd call consumes and produces
 * shiftSize samples and advances mergeIndex, the write position shared by all circular per-band
 * buffers.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch;

import java.util.Arrays;

import org.welrano.common.dsp.BooFFT;
import org.welrano.common.dsp.Windows;
import org.welrano.common.math.Cmplx;
import org.welrano.decklight.bouncelets.audio.base.WindowFactory;
import org.welrano.decklight.bouncelets.audio.base.WindowType;
import org.welrano.decklight.bouncelets.audio.effect.wave.pitch.DetuneEngine;

/**
 * Changes pitch by splitting the spectrum into logarithmic bands and
 * frequency-shifting each band with its own DetuneEngine.
 * 
 */
public class P1Engine {

    private final int nbBands;
    private final int blockSize;
    private final int shiftSize;
    private final double sampleRate;
    private final double minFrequency;
    private final double maxFrequency;
    private final int nbFreqs;

    private final BooFFT fft;

    private final int[] lowers;
    private final int[] uppers;
    private final DetuneEngine[] detuners;

    private final float[] incomming;
    private final Cmplx[] spectrum0;
    private final Cmplx[] spectrum1;
    private final Cmplx[] spectrum2;
    private final float[] inverseWindow;
    private final float[] buffer1;
    private final float[] buffer2;
    private final float[][] bands1;
    private final float[][] bands2;
    private final float[] summed;
    private final float[] outBlock1;
    private final float[] outBlock2;

    private int mergeIndex = 0;

    private double ratio;

    public P1Engine(int nbBands, int blockSize, int overlap, double sampleRate, double minFrequency, double maxFrequency) {
        this.nbBands = nbBands;
        this.blockSize = blockSize;
        // shiftSize is the hop: blockSize 1024 with overlap 4 gives 256 samples per call.
        this.shiftSize = blockSize / overlap;
        this.nbFreqs = blockSize / 2;
        this.sampleRate = sampleRate;
        this.minFrequency = minFrequency;
        this.maxFrequency = maxFrequency;

        this.fft = BooFFT.getInstance(blockSize / 2);
        this.lowers = new int[nbBands];
        this.uppers = new int[nbBands];
        this.detuners = new DetuneEngine[nbBands];

        this.incomming = new float[blockSize];

        // Spectra hold nbFreqs + 1 bins, from DC up to Nyquist.
        this.spectrum0 = Cmplx.newArray(nbFreqs + 1);
        this.spectrum1 = Cmplx.newArray(nbFreqs + 1);
        this.spectrum2 = Cmplx.newArray(nbFreqs + 1);
        this.inverseWindow = new float[shiftSize];

        this.buffer1 = new float[blockSize];
        this.buffer2 = new float[blockSize];

        // One circular overlap-add buffer per band for each of the two phases, indexed from
        // mergeIndex.
        this.bands1 = new float[nbBands][blockSize];
        this.bands2 = new float[nbBands][blockSize];
        this.summed = new float[shiftSize];

        this.outBlock1 = new float[shiftSize];
        this.outBlock2 = new float[shiftSize];

        float[] hann = WindowFactory.getWindow(WindowType.Hann, blockSize);
        Windows.fillInverseWindow(hann, hann, inverseWindow, blockSize, shiftSize);
    }

    public void setRatio(double ratio2) {
        // An unchanged ratio keeps the existing band layout and detuners.
        if (ratio2 == this.ratio) {
            return;
        }
        this.ratio = ratio2;

        System.out.println("*** Engine: " + minFrequency + " .. " + maxFrequency);

        // nyquist frequency
        double nyquist = sampleRate / 2;

        // log min and max frequencies
        double logLower = Math.log(minFrequency);
        double logUpper = Math.log(maxFrequency);

        // fill other bands from lower freq to higher freq
        double logStart = logLower;
        // skip the DC bin
        int startBin = frequencyToBin(minFrequency, nbFreqs, nyquist);
        // Bin 0 is DC and is left out of the log layout.
        if (startBin < 1) {
            startBin = 1;
        }
        // Each band takes an equal log share of what remains: at 44100 Hz with blockSize 1024
        // (nbFreqs 512), range 100 .. 10000 and 2 bands, band 0 starts at bin 2 and stops at 1000
        // Hz, bin (int)(1000·512/22050 + 0.5) = 23.
        for (int i = 0; i < nbBands; i++) {

            // get next band stop
            int stopBin = getNextStopBin(startBin, logStart, logUpper, nbFreqs, nyquist, nbBands - i);
            // logStop comes from the rounded bin, here 23·22050/512 = 990.5 Hz, and is taken
            // before the clamp to nbFreqs, so later bands split the range from there.
            double stop = binToFrequency(stopBin, nbFreqs, nyquist);
            double logStop = Math.log(stop);
            if (stopBin > nbFreqs) {
                stopBin = nbFreqs;
            }

            // save bands edges
            lowers[i] = startBin;
            uppers[i] = stopBin;

            // center of frequency
            double srcFreq = Math.exp((logStart + logStop) / 2);

            System.out.format("Band %d: %d - %d = %f\n", i, startBin, stopBin, srcFreq);

            // added shift
            double dstFreq = srcFreq * ratio2;
            double shift = dstFreq - srcFreq;

            // create a DetuneEngine for this band
            detuners[i] = new DetuneEngine(sampleRate, blockSize, 0);
            detuners[i].setShift(shift);

            logStart = logStop;
            startBin = stopBin;
        }

        // first and last bands cover edges
        lowers[0] = 0;
        uppers[nbBands - 1] = nbFreqs;
    }

    public static double binToFrequency(int binNum, int nbFreqs, double nyquist) {
        return binNum * nyquist / nbFreqs;
    }

    public static int frequencyToBin(double frequency, int nbFreqs, double nyquist) {
        return (int) (frequency * nbFreqs / nyquist + 0.5);
    }

    public static int getNextStopBin(int startBin, double logStart, double logUpper, int nbFreqs,
            double nyquist, int remBands) {
        // Splits the remaining log range evenly over remBands.
        double logStop = logStart + (logUpper - logStart) / (remBands);
        double stop = Math.exp(logStop);
        int stopBin = frequencyToBin(stop, nbFreqs, nyquist);
        // force each band to have at least one FFT bin
        if (stopBin - startBin < 1) {
            stopBin = startBin + 1;
        }
        return stopBin;
    }

    private static final float[] HANN_COEFS = Windows.HannCoefs;
    private final static float SQRT_HALF = (float) Math.sqrt(0.5);

    public void processAdd(float[] input, float[] output) {
        // Callers must pass exactly one hop in and one hop out.
        if (input.length != shiftSize || output.length != shiftSize) {
            throw new IllegalArgumentException();
        }

        // clear target block
        Arrays.fill(summed, 0f);

        // shift the new input block into the incoming window
        System.arraycopy(incomming, shiftSize, incomming, 0, blockSize - shiftSize);
        // incomming keeps the latest blockSize samples; the oldest hop drops off the front.
        System.arraycopy(input, 0, incomming, blockSize - shiftSize, shiftSize);

        // FFT to spectrum
        fft.forwR2C(incomming, spectrum0);

        // then apply FFT window
        Windows.convolve2(spectrum0, HANN_COEFS[0], HANN_COEFS[1]);

        // then process each band of this FFT block
        for (int band = 0; band < nbBands; band++) {
            // filter frequencies out of band
            int lower = lowers[band];
            int upper = uppers[band];

            for (int i = 0; i < lower; i++) {
                spectrum1[i].set(0, 0);
                spectrum2[i].set(0, 0);
            }
            // Copy the band's bins into spectrum1 and multiply them by i into spectrum2, (re, im)
            // to (-im, re), so the two time signals come out 90° apart, the pair the detuner
            // receives.
            for (int i = lower; i < upper; i++) {
                Cmplx value = spectrum0[i];
                spectrum1[i].set(value.re, value.im);
                spectrum2[i].set(-value.im, value.re);
            }
            for (int i = upper; i < spectrum0.length; i++) {
                spectrum1[i].set(0, 0);
                spectrum2[i].set(0, 0);
            }

            // apply FFT window
            Windows.convolve2(spectrum1, HANN_COEFS[0], HANN_COEFS[1]);
            // Each band slice is windowed a second time before resynthesis; inverseWindow was
            // built from the Hann window given twice to match.
            Windows.convolve2(spectrum2, HANN_COEFS[0], HANN_COEFS[1]);

            // convert spectrum back to time
            fft.backC2R(spectrum1, buffer1);
            fft.backC2R(spectrum2, buffer2);

            // add block to output
            float[] mergeBuffer1 = bands1[band];
            float[] mergeBuffer2 = bands2[band];
            // Overlap-add into the circular buffer: the first blockSize - shiftSize samples add
            // onto earlier blocks' tails, while the last shiftSize land in slots read out on the
            // previous call and are overwritten rather than cleared.
            for (int i = 0; i < blockSize - shiftSize; i++) {
                mergeBuffer1[(mergeIndex + i) % blockSize] += buffer1[i];
                mergeBuffer2[(mergeIndex + i) % blockSize] += buffer2[i];
            }
            for (int i = blockSize - shiftSize; i < blockSize; i++) {
                mergeBuffer1[(mergeIndex + i) % blockSize] = buffer1[i];
                mergeBuffer2[(mergeIndex + i) % blockSize] = buffer2[i];
            }

            // extract a shiftSize block from result buffer
            for (int i = 0; i < shiftSize; i++) {
                // The hop starting at mergeIndex now has every overlapping block summed in, so it
                // is complete and gets the inverse-window gain.
                outBlock1[i] = mergeBuffer1[(mergeIndex + i) % blockSize] * inverseWindow[i];
                outBlock2[i] = mergeBuffer2[(mergeIndex + i) % blockSize] * inverseWindow[i];

                summed[i] += (outBlock1[i] + outBlock2[i]) * SQRT_HALF;
            }

            // detune the band
            detuners[band].processAdd(outBlock2, outBlock1, output);
        }
        // Advance only after all bands, since every band buffer shares this position.
        mergeIndex = (mergeIndex + shiftSize) % blockSize;
    }

    /**
     * Example: blockSize 1024 with overlap 4 gives a latency of 768 samples.
     */
    public int getSampleLatency() {
        // amount of time a sample (transient for instance) will take to reach
        // output
        return blockSize - shiftSize;
    }
}
