/*
 * Sums up to ten audio inputs into one output, channel by channel. The sum is optionally scaled by
 * 1/number of connected sources. Each cycle, setup decides the output shape and gain, then process
 * clears and accumulates every channel.
 */
package org.welrano.decklight.bouncelets.audio.flow;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.GraphErrorType;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InBoolean;
import org.welrano.utils.Severity;

public class Mixer extends Bouncelet {

    public InAudio inAudio0 = new InAudio("in0", "Input audio wave 0");
    public InAudio inAudio1 = new InAudio("in1", "Input audio wave 1");
    public InAudio inAudio2 = new InAudio("in2", "Input audio wave 2");
    public InAudio inAudio3 = new InAudio("in3", "Input audio wave 3");

    public InAudio inAudio4 = new InAudio("in4", "Input audio wave 4");
    public InAudio inAudio5 = new InAudio("in5", "Input audio wave 5");
    public InAudio inAudio6 = new InAudio("in6", "Input audio wave 6");
    public InAudio inAudio7 = new InAudio("in7", "Input audio wave 7");
    public InAudio inAudio8 = new InAudio("in8", "Input audio wave 8");
    public InAudio inAudio9 = new InAudio("in9", "Input audio wave 9");

    public InBoolean inNormalized = new InBoolean("normalized", "Normalize gain", true);

    public OutAudio outAudio = new OutAudio("out", "Output audio wave");

    /**
     * Port order here fixes the source index used by both loops. The hard-coded 10 in setup and
     * process matches this length.
     */
    private InAudio[] inAudios = new InAudio[] {
            inAudio0,
            inAudio1, inAudio2, inAudio3,
            inAudio4,
            inAudio5,
            inAudio6,
            inAudio7,
            inAudio8,
            inAudio9 };

    private double correction;
    private int nbChannels;
    private int nbFrames;
    private int nbSources;

    private WindowInfo windowing;

    public Mixer() {
        super("audio.flow.mixer", "Mixing console for up to 10 sources");
        // Only the first four inputs keep the default skill level. Inputs 4–9 are set to NORMAL.
        for (int i = 4; i < inAudios.length; i++) {
            inAudios[i].setSkillType(SkillType.NORMAL);
        }
    }

    @Override
    public void cycle() {
        setup();
        process();
    }

    private void setup() {
        boolean changes = false;
        for (int i = 0; i < 10; i++) {
            changes |= inAudios[i].isModified();
        }
        // The output shape is recomputed only when an input or the normalize flag reports a
        // modification.
        if (changes || inNormalized.isModified()) {
            nbFrames = -1;
            nbChannels = -1;
            for (int i = 0; i < 10; i++) {
                if (inAudios[i].isConnected()) {
                    WaveData wave = inAudios[i].read();
                    // The output takes the largest channel count among sources. The block size
                    // comes from the first connected source, and a mismatch is logged but mixing
                    // still goes on.
                    if (wave.nbChannels > nbChannels)
                        nbChannels = wave.nbChannels;
                    if (nbFrames == -1) {
                        nbFrames = wave.nbFrames;
                    } else {
                        if (nbFrames != wave.nbFrames) {
                            log(GraphErrorType.IllegalArgument, Severity.Error, "Sources have different block sizes");
                        }
                    }
                }
            }
            // With nothing connected, the output falls back to the configured block size and two
            // channels.
            if (nbFrames < 0)
                nbFrames = AudioConfig.blockSize();
            if (nbChannels < 0)
                nbChannels = 2;
            if (windowing == null || windowing.windowLength() != nbFrames)
                windowing = WindowInfo.noWindow(nbFrames);

        }
        // Sources are counted on every cycle, not just when a change was seen.
        nbSources = 0;
        for (int i = 0; i < 10; i++) {
            if (inAudios[i].isConnected()) {
                nbSources++;
            }
        }
        if (inNormalized.read().booleanValue()) {
            // With no source connected, this is positive infinity, but no input is then read, so
            // the output stays zero.
            correction = 1.0 / nbSources;
        } else {
            correction = 1.0;
        }
    }

    private void process() {
        outAudio.prepare(nbChannels, nbFrames, windowing);
        WaveData outWave = outAudio.get();
        for (int chan = 0; chan < nbChannels; chan++) {
            float[] output = outWave.data[chan];
            // clear output
            for (int i = 0; i < output.length; i++)
                output[i] = 0;
            for (int s = 0; s < 10; s++) {
                if (inAudios[s].isConnected()) {
                    WaveData inWave = inAudios[s].read();
                    // A source with fewer channels adds nothing to the higher ones. For example,
                    // with mono plus stereo normalized, channel 1 holds only half the stereo
                    // source's right channel.
                    if (chan < inWave.nbChannels) {
                        float[] input = inWave.data[chan];
                        // when block sizes differ, only the common part is mixed -
                        // the excess samples are discarded
                        int length = input.length < output.length ? input.length : output.length;
                        // write out data
                        for (int i = 0; i < length; i++) {
                            output[i] += input[i] * (float) correction;
                        }
                    }
                }
            }
        }
    }

}
