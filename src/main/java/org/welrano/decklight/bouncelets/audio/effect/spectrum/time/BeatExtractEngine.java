/*
 * Keeps per-bin level history for the beat extractor. Each pushed spectrum updates a running
 * average of bin magnitudes and a window of those averages, and the lowest average in that window
 * is read back as a reference. The averages start prefilled with a -80 dB level.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.time;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.bouncelets.audio.AverageBuffer;
import org.welrano.decklight.bouncelets.audio.MaxBuffer;
import org.welrano.decklight.bouncelets.audio.base.AudioMath;

public class BeatExtractEngine
{

    /**
     * Lower bound for getMinAvgLevel and the value the averages are prefilled with.
     */
    private static final float THRESHOLD = (float) AudioMath.dbToLevel(-80.0);
    private int nbBins;
    private int length;
    private MaxBuffer[] minAvgBuffers;
    private AverageBuffer[] avgLevels;

    public BeatExtractEngine(int nbBins, int length, int avgLength)
    {
        setSize(nbBins, length, avgLength);
    }

    /**
     * Replaces all buffers, so previous history is discarded. length is the window of averages
     * searched for the minimum, in blocks; avgLength is the averaging span.
     */
    public void setSize(int nbBins, int length, int avgLength)
    {
        this.nbBins = nbBins;
        this.minAvgBuffers = new MaxBuffer[nbBins];
        this.avgLevels = new AverageBuffer[nbBins];
        this.length = length;
        // the minimum of the averages is tracked as the maximum of the negated averages
        for (int i = 0; i < minAvgBuffers.length; i++) {
            this.minAvgBuffers[i] = new MaxBuffer(length, -THRESHOLD);
            this.avgLevels[i] = new AverageBuffer(avgLength);
            for (int k = 0; k < avgLength; k++) {
                this.avgLevels[i].push(THRESHOLD);
            }
        }
    }

    /**
     * The spectrum length must equal nbBins, otherwise an IllegalArgumentException is thrown. Each
     * magnitude enters its bin's average first, and the updated average is then pushed negated.
     */
    public void push(Cmplx[] spectrum)
    {
        if (spectrum.length != nbBins) {
            throw new IllegalArgumentException();
        }
        for (int i = 0; i < spectrum.length; i++) {
            float level = spectrum[i].magApprox();
            avgLevels[i].push(level);
            level = avgLevels[i].getAverage();
            minAvgBuffers[i].push(-level);
        }
    }

    public float getAvgLevel(int binNum)
    {
        return avgLevels[binNum].getAverage();
    }

    /**
     * Negating the maximum gives back the minimum average, which is never returned below
     * THRESHOLD.
     */
    public float getMinAvgLevel(int binNum)
    {
        float result = -minAvgBuffers[binNum].getMax();
        if (result < THRESHOLD) {
            result = THRESHOLD;
        }
        return result;
    }

    public float getAverageLevel(int binNum)
    {
        return avgLevels[binNum].getAverage();
    }

    /**
     * Shifts both buffers together; the min buffer takes the negated amount to stay consistent
     * with its negated storage.
     */
    public void raiseBy(int binNum, float amount)
    {
        avgLevels[binNum].raiseBy(amount);
        minAvgBuffers[binNum].raiseBy(-amount);
    }

    /**
     * @return the nbBins
     */
    public int getNbBins()
    {
        return nbBins;
    }

    /**
     * @return the length
     */
    public int getLength()
    {
        return length;
    }
}
