/*
 * Stereo echo with two feedback delay lines, one per side, whose echoes are cross-fed. Each output
 * sample is the scaled input plus both delayed samples: the same-side echo is weighted by the
 * same-side level and the opposite echo by the other-side level. That sum is pushed back into its
 * own line. Each cycle runs setup, which resizes a line only when its delay port changed and
 * recomputes the input gain only when a level changed, and then process, which runs the per-frame
 * loop. The buffers and the correction are shared by the two steps, so setup must run before the
 * first process.
 */
package org.welrano.decklight.bouncelets.audio.effect.wave.echo;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.GraphErrorType;
import org.welrano.decklight.bouncelets.audio.Buffer;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;
import org.welrano.utils.Severity;

/**
 * An echo system from outside sources toward the center of the stereo field.
 *
 * The {@link #inLeft} and {@link #inRight} send out the outside signals
 * with a speed according to their delay parameter.
 *
 * The others are a wet/dry mix between the input {@link #inAudio} and the delayed outside signals.
 *
 * Don't set the total level of the {@link #inForw} and {@link #inRev} over 1
 * this is unstable.
 */
public class CenterEcho extends Bouncelet {

    public InAudio inAudio = new InAudio("in", "Audio input wave");

    public InDouble inLeft = new InDouble("delay.left", "Left channel echo delay [s]", 0.3, 0.0, 2.0);
    public InDouble inRight = new InDouble("delay.right", "Right channel echo delay [s]", 0.25, 0.0, 2.0);

    public InDouble inForw = new InDouble("level.forw", "Echo level on same channel", 0.1, -1.0, 1.0);
    public InDouble inRev = new InDouble("level.rev", "Echo level on other channel", 0.5, -1.0, 1.0);

    public OutAudio outAudio = new OutAudio("out", "Audio output wave");

    private Buffer leftBuffer;
    private Buffer rightBuffer;
    /**
     * Gain applied to the input before it enters the feedback loop, derived in setup from the
     * summed absolute levels.
     */
    private double correction;

    public CenterEcho() {
        super("audio.effect.wave.echo.center-echo", "Echo from the sides toward the center");
        super.setSkillType(SkillType.SIMPLIFIED);

        inLeft.setScaleType(ScaleType.LOG2);
        inRight.setScaleType(ScaleType.LOG2);
    }

    @Override
    public void cycle() {
        setup();
        process();
    }

    private void setup() {
        if (inLeft.isModified()) {
            // Delay in seconds times sample rate gives the line length in samples, truncated: 0.3
            // s at 48000 Hz gives 14400. A zero delay is raised to 1 sample so the buffer is never
            // empty.
            int size = (int) (inLeft.read() * AudioConfig.getSampleRate());
            if (size < 1) {
                size = 1;
            }
            if (leftBuffer == null) {
                leftBuffer = new Buffer(size);
            } else {
                leftBuffer.setSize(size);
            }
        }
        if (inRight.isModified()) {
            int size = (int) (inRight.read() * AudioConfig.getSampleRate());
            if (size < 1) {
                size = 1;
            }
            if (rightBuffer == null) {
                rightBuffer = new Buffer(size);
            } else {
                rightBuffer.setSize(size);
            }
        }
        // Example: the defaults 0.1 and 0.5 give total 0.6, volume 1/0.4 = 2.5 and correction
        // 2/3.5 ≈ 0.57. At a total of 1 or more the volume formula would blow up or turn negative,
        // so volume is pinned at 100, giving correction 2/101 ≈ 0.02.
        if (inForw.isModified() || inRev.isModified()) {
            double forw = Math.abs(inForw.peek());
            double rev = Math.abs(inRev.peek());
            double total = forw + rev;
            double volume;
            if (total >= 1.0) {
                super.log(GraphErrorType.IllegalArgument,
                    Severity.Warning,
                    "The echo is unstable. Sum of levels {0} >= 1",
                    total);
                volume = 100.0;
            } else {
                volume = 1.0 / (1.0 - total);
            }
            correction = 2.0 / (volume + 1.0);
        }
    }

    private void process() {
        WaveData inWave = inAudio.read();
        // The output is always two channels with the input's frame count and windowing, even when
        // the input is mono.
        outAudio.prepare(2, inWave.nbFrames, inWave.windowing);
        WaveData outWave = outAudio.get();

        double forw = inForw.read();
        double rev = inRev.read();

        float[] leftInput = inWave.data[0];
        // Mono input feeds both sides from channel 0.
        float[] rightInput = (inWave.nbChannels < 2) ? inWave.data[0] : inWave.data[1];
        float[] leftOutput = outWave.data[0];
        float[] rightOutput = outWave.data[1];

        for (int i = 0; i < inWave.nbFrames; i++) {
            double inl = leftInput[i] * correction;
            double inr = rightInput[i] * correction;
            // Both lines are read before either is written, so each echo term uses values stored
            // on earlier frames, not this frame's.
            double echl = leftBuffer.peek();
            double echr = rightBuffer.peek();
            double outl = inl + echl * forw + echr * rev;
            double outr = inr + echr * forw + echl * rev;
            // The full output, dry input included, is fed back, so every repeat is scaled again by
            // forw on its own side and by rev on the other.
            leftBuffer.push(outl);
            rightBuffer.push(outr);
            leftOutput[i] = (float) outl;
            rightOutput[i] = (float) outr;
        }
    }
}
