/*
 * Averages each frequency bin of one channel independently with one AverageBuffer per bin. setSize
 * resizes every buffer together, and push feeds one frame in and writes each bin's average out.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.shape;

import org.welrano.decklight.bouncelets.audio.AverageBuffer;

public class ShapeSmoothEngine {

    private final AverageBuffer[] buffers;

    public ShapeSmoothEngine(int nbBins, int size) {
        buffers = new AverageBuffer[nbBins];
        for (int i = 0; i < nbBins; i++) {
            buffers[i] = new AverageBuffer(size);
        }
    }

    public void setSize(int size) {
        for (AverageBuffer buffer: buffers) {
            buffer.setSize(size);
        }
    }

    public void push(float[] input, float[] output) {
        // Both arrays must have exactly the bin count fixed at construction.
        if (input.length != buffers.length || output.length != buffers.length) {
            throw new IllegalArgumentException();
        }
        for (int i = 0; i < input.length; i++) {
            buffers[i].push(input[i]);
            output[i] = buffers[i].getAverage();
        }
    }
}
