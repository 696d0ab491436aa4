/*
 * Delays an audio wave by a settable number of seconds, one ring buffer per channel. createStates
 * turns the delay into a whole-sample count and sizes or reuses each channel's Buffer. process
 * then runs every block through that buffer. Only a change of the delay input reports changes.
 */
package org.welrano.decklight.bouncelets.audio.effect.wave.time;

import org.welrano.decklight.bouncelets.audio.Buffer;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.AudioStateWaveBouncelet;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;

public class Delay extends AudioStateWaveBouncelet<Buffer> {

    public InAudio inAudio = new InAudio("in", "Input audio wave");
    public InDouble inDelay = new InDouble("delay", "Amount of delay", 0.1, 0, 5);

    public OutAudio outAudio = new OutAudio("out", "Output audio wave");

    private int samplesDelay;

    public Delay() {
        super("audio.effect.wave.time.delay", "Delay the audio wave", true);
        super.setSkillType(SkillType.SIMPLIFIED);
        inDelay.setScaleType(ScaleType.LOG2);
        inDelay.setSkillType(SkillType.SIMPLIFIED);
    }

    protected Delay(String name, String description) {
        super(name, description, true);
    }

    @Override
    public boolean checkForChanges() {
        return inDelay.isModified();
    }

    @Override
    protected Buffer[] createStates(int nbChans) {
        double delay = inDelay.read().doubleValue();
        // Seconds are rounded to the nearest sample. For example, 0.1 s at 44100 Hz gives 4410.5,
        // which truncates to 4410.
        samplesDelay = (int) (delay * AudioConfig.getSampleRate() + 0.5);
        Buffer[] result = new Buffer[nbChans];
        for (int i = 0; i < nbChans; i++) {
            // Channels that already have a buffer keep it and are only resized. Only channels
            // beyond the old count get a fresh buffer.
            if (states != null && i < states.length) {
                result[i] = states[i];
                result[i].setSize(samplesDelay);
            } else {
                result[i] = new Buffer(samplesDelay);
            }
        }
        return result;
    }

    @Override
    public void process(Buffer state, float[] input, float[] output) {
        // The buffer works on the output array itself, so the input is copied there first unless
        // the caller passed the same array.
        if (input != output) {
            assert (input.length == output.length);
            System.arraycopy(input, 0, output, 0, input.length);
        }
        state.pushArray(output);
    }

}
