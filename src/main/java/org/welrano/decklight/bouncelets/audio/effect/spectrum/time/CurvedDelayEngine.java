/*
 * Splits each input block's spectrum into logarithmically spaced bands, resynthesises each band
 * separately, delays it on its own line and sums the results. setDelay must run before process
 * because it creates the delay lines. Each band keeps its own merge buffer and index across calls.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.time;

import java.util.Arrays;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.bouncelets.audio.Buffer;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.charmed.FourierEngine;

public class CurvedDelayEngine extends FourierEngine {

    private final int nbBands;
    /**
     * One window-sized resynthesis buffer per band.
     */
    private final float[][] mergeBuffer;
    /**
     * Position in each band's merge buffer, returned by spectrum2wave and stored for the next
     * call.
     */
    private final int[] mergeIndex;
    private final float[] buffer;
    private final Cmplx[] filtered;
    private final Buffer[] delayLines;

    public CurvedDelayEngine(PowerOf2 windowSize, int nbBands) {
        super(windowSize.intValue(), windowSize.intValue() / 2, false, false);
        this.nbBands = nbBands;
        this.mergeBuffer = new float[nbBands][windowSize.intValue()];
        this.mergeIndex = new int[nbBands];
        this.buffer = new float[windowSize.intValue() / 2];
        this.filtered = Cmplx.newArray(windowSize.intValue() / 2 + 1);
        this.delayLines = new Buffer[nbBands];

    }

    /**
     * Band i gets delay * i / nbBands seconds for a positive delay, or -delay * (nbBands - i) /
     * nbBands for a negative one. Example: delay 0.1, 32 bands and 48000 Hz give band 16 a delay
     * of 0.05 s, rounded to 2400 samples. Existing lines are resized rather than replaced.
     */
    public void setDelay(double delay) {
        for (int i = 0; i < this.nbBands; i++) {
            double duration;

            if (delay < 0.0) {
                duration = -delay * (this.nbBands - i) / this.nbBands;
            } else {
                duration = delay * i / this.nbBands;
            }
            int length = (int) (duration * AudioConfig.getSampleRate() + 0.5);
            if (this.delayLines[i] == null) {
                this.delayLines[i] = new Buffer(length);
            } else {
                this.delayLines[i].setSize(length);
            }
        }
    }

    /**
     * Left empty; this engine does its band work in the two-array process.
     */
    @Override
    protected void process(Cmplx[] spectrum) {
    }

    /**
     * output must hold at least half a window of samples, since each band adds buffer.length
     * samples to it.
     */
    public void process(float[] input, float[] output) {
        Arrays.fill(output, 0f);
        wave2spectrum(input, 0, input.length);
        int stopBin = 0;
        for (int b = 0; b < this.nbBands; b++) {
            // band edges are spaced logarithmically over the spectrum
            double stop = Math.exp((Math.log(b + 1)) * Math.log(this.spectrum.length) / Math.log(this.nbBands));
            int startBin = stopBin;
            stopBin = (int) stop;
            for (int i = 0; i < this.spectrum.length; i++) {
                if (i >= startBin && i < stopBin) {
                    this.filtered[i].set(this.spectrum[i]);
                } else {
                    this.filtered[i].set(0, 0);
                }
            }
            this.mergeIndex[b] = spectrum2wave(this.filtered, this.mergeBuffer[b], this.mergeIndex[b], buffer, 0,
                    buffer.length);
            // A zero-length line is skipped, so a band with no delay, such as band 0 for a
            // positive delay, goes straight into the sum.
            if (this.delayLines[b].getSize() > 0) {
                this.delayLines[b].pushArray(buffer, buffer);
            }
            for (int i = 0; i < buffer.length; i++) {
                output[i] += buffer[i];
            }
        }
    }

}
