/*
 * Stereo echo built from two equal-length feedback delay lines that pass a mono mix of the input
 * back and forth. Each frame, the ping line receives the input mix plus the pong echo and the pong
 * line receives the ping echo, both scaled by the side level. Each line also takes the other's new
 * value scaled by the center level. The left output adds the ping echo and the right output the
 * pong echo. setup runs before process on every cycle, resizing both lines together when the delay
 * changes and refreshing the input gain when a level changes.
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
 * An echo circulating between the sides and the center that first travels to the sides, and later
 * from the sides to the center.
 *
 * The {@link #inSide} and {@link #inCenter} level controls are a wet/dry
 * mix between the signals.
 *
 * Don't set the total level of the two controls over 1 this is unstable.
 */
public class ClimbEcho extends Bouncelet {

    public InAudio inAudio = new InAudio("in", "Audio input wave");

    public InDouble inDelay = new InDouble("delay", "Echo delay [s]", 0.3, 0.0, 2.0);

    public InDouble inSide = new InDouble("level.side", "Side echo level", 0.5, 0.0, 1.0);
    public InDouble inCenter = new InDouble("level.center", "Center echo level", 0.2, 0.0, 1.0);

    public OutAudio outAudio = new OutAudio("out", "Audio output wave");

    private Buffer pingBuffer;
    private Buffer pongBuffer;
    /**
     * Input gain; starts at 1.0 and is replaced in setup once a level port is modified.
     */
    private double correction = 1.0;

    public ClimbEcho() {
        super("audio.effect.wave.echo.climb-echo", "Echo from center to sides toward the center");
        super.setSkillType(SkillType.SIMPLIFIED);

        inDelay.setScaleType(ScaleType.LOG2);
    }

    @Override
    public void cycle() {
        setup();
        process();
    }

    private void setup() {
        if (inDelay.isModified()) {
            // Both lines get the same length: delay times sample rate, truncated, raised to at
            // least 1 sample.
            int size = (int) (inDelay.read() * AudioConfig.getSampleRate());
            if (size < 1) {
                size = 1;
            }
            if (pingBuffer == null) {
                pingBuffer = new Buffer(size);
            } else {
                pingBuffer.setSize(size);
            }
            if (pongBuffer == null) {
                pongBuffer = new Buffer(size);
            } else {
                pongBuffer.setSize(size);
            }
        }
        if (inSide.isModified() || inCenter.isModified()) {
            double side = Math.abs(inSide.peek());
            double center = Math.abs(inCenter.peek());
            // The defaults 0.5 and 0.2 give total 0.7, volume 1/0.3 ≈ 3.33 and correction 2/4.33 ≈
            // 0.46. At a total of 1 or more, volume is fixed at 100 and a warning is logged.
            double total = side + center;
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
        outAudio.prepare(2, inWave.nbFrames, inWave.windowing);
        WaveData outWave = outAudio.get();

        double sideLevel = inSide.read();
        double centerLevel = inCenter.read();

        float[] leftInput = inWave.data[0];
        float[] rightInput = (inWave.nbChannels < 2) ? inWave.data[0] : inWave.data[1];
        float[] leftOutput = outWave.data[0];
        float[] rightOutput = outWave.data[1];

        for (int i = 0; i < inWave.nbFrames; i++) {
            double inl = leftInput[i] * correction;
            double inr = rightInput[i] * correction;
            // The two scaled channels are averaged, so only a mono mix enters the lines; the dry
            // stereo still reaches the outputs per side.
            double in = (inl + inr) / 2.0;

            double ping = pingBuffer.peek();
            double pong = pongBuffer.peek();

            // The input enters only the ping line; the pong line is fed solely by ping's echo, so
            // the sound alternates between the lines each delay period.
            double newPing = in + pong * sideLevel;
            double newPong = ping * sideLevel;

            // Cross-mixing by the center level changes only what is stored, not this frame's
            // outputs.
            pingBuffer.push(newPing + newPong * centerLevel);
            pongBuffer.push(newPong + newPing * centerLevel);

            // The outputs use the echoes read before the pushes, so the wet part lags the input by
            // the line length.
            double out0 = inl + ping * sideLevel;
            double out1 = inr + pong * sideLevel;

            leftOutput[i] = (float) out0;
            rightOutput[i] = (float) out1;
        }
    }
}
