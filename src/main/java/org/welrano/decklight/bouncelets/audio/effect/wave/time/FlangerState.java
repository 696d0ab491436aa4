/*
 * Holds one channel's flanger history Buffer and the sweep angle in radians. Flanger.process reads
 * the angle at the start of a block and stores it back at the end.
 */
package org.welrano.decklight.bouncelets.audio.effect.wave.time;

import org.welrano.decklight.bouncelets.audio.Buffer;

public class FlangerState {
    private Buffer buffer;
    private double angle;

    public FlangerState(int size) {
        buffer = new Buffer(size);
        angle = 0;
    }

    public Buffer getBuffer() {
        return buffer;
    }

    public void setBuffer(Buffer buffer) {
        this.buffer = buffer;
    }

    public double getAngle() {
        return angle;
    }

    public void setAngle(double angle) {
        this.angle = angle;
    }
}
