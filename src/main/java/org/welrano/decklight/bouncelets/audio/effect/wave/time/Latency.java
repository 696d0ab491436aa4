package org.welrano.decklight.bouncelets.audio.effect.wave.time;

import org.welrano.decklight.bouncelets.audio.base.AudioConfig;

/**
 * A Delay that also reports its delay as latency in samples.
 */
public class Latency extends Delay {

    public Latency() {
        super("audio.effect.wave.time.latency", "Delay the audio wave and report the delay as latency");
    }

    @Override
    public int getLatency() {
        // This rounds seconds to samples exactly as Delay.createStates does, but reads the port
        // with peek.
        return (int) (inDelay.peek().doubleValue() * AudioConfig.getSampleRate() + 0.5);

    }

}
