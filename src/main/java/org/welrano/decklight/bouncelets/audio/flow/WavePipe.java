/*
 * Passes an audio wave through unchanged. The output gets the input's channels, block size and
 * windowing, and every sample is copied channel by channel into the output's own arrays.
 */
package org.welrano.decklight.bouncelets.audio.flow;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.SkillType;

public class WavePipe extends Bouncelet {

    public InAudio inAudio = new InAudio("in", "Input audio wave");
    public OutAudio outAudio = new OutAudio("out", "Output audio wave");

    public WavePipe() {
        super("audio.flow.wave-pipe", "Audio wave pipe");
        super.setSkillType(SkillType.ADVANCED);
    }

    @Override
    public void cycle() {
        WaveData inWave = inAudio.read();
        // Preparing from the input's shape is what lets the assertion below expect equal lengths.
        outAudio.prepare(inWave.nbChannels, inWave.nbFrames, inWave.windowing);
        WaveData outWave = outAudio.get();
        for (int chan = 0; chan < inWave.nbChannels; chan++) {
            float[] input = inWave.data[chan];
            float[] output = outWave.data[chan];
            assert (input.length == output.length);
            for (int i = 0; i < input.length; i++)
                output[i] = input[i];
        }
    }

}
