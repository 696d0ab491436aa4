/*
 * Fixed-size ring buffers of past input and output samples for one echo channel, sharing one write
 * position. Callers push an input, read taps, then push the output, which lands in the same slot
 * as that input.
 */
package org.welrano.decklight.bouncelets.audio.effect.wave.echo;

/**
 * State implementation for {@link Echo}
 */
public class EchoEngine {
// ------------------------------ FIELDS ------------------------------

    private final int size;
    private final float[] lastInputs;
    private final float[] lastOutputs;
    /**
     * Starts at -1 so the first push writes slot 0.
     */
    private int index = -1;

// --------------------------- CONSTRUCTORS ---------------------------

    public EchoEngine(int size) {
        this.size = size;
        lastInputs = new float[size];
        lastOutputs = new float[size];
    }

    /**
     * Copies the newest min(sizes) samples, newest into the last slot, so after the first push,
     * lookback 1 finds the old engine's latest sample. Example: old size 4 at index 1 resized to 3
     * copies slots 1, 0, 3 into 2, 1, 0.
     */
    public EchoEngine(int size, EchoEngine previous) {
        this(size);

        int amount = (this.size < previous.size) ? this.size : previous.size;
        for (int i = 0; i < amount; i++) {
            int srcIndex = (previous.size + previous.index - i) % previous.size;
            int dstIndex = this.size - i - 1;
            lastInputs[dstIndex] = previous.lastInputs[srcIndex];
            lastOutputs[dstIndex] = previous.lastOutputs[srcIndex];
        }
    }

// --------------------------- METHODS ---------------------------

    public double getPastInput(int time) {
        assert time < size;

        // Adding size before the modulo keeps the index non-negative; time 0 is the sample just
        // pushed.
        return lastInputs[(size + index - time) % size];
    }

    public double getPastOutput(int time) {
        assert time <= size;
        assert time > 0;

        return lastOutputs[(size + index - time) % size];
    }

    public void pushInput(double input) {
        index++;
        if (index >= size) {
            index = 0;
        }
        lastInputs[index] = (float) input;
    }

    public void pushOutput(double output) {
        lastOutputs[index] = (float) output;
    }
}
