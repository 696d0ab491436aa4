/*
 * Stereo echo with two independent pairs of equal-length feedback delay lines, each pair bouncing
 * a mono mix of the input between a ping line and a pong line. The first pair circulates with the
 * side level and the second with the center level. The left output adds the first pair's ping echo
 * and the second pair's pong echo, and the right output takes the opposite line of each pair. On
 * each cycle, setup resizes all four lines together when the delay changes and refreshes the input
 * gain when a level changes, then process runs the per-frame loop.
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
 * An echo circulating between the center and the sides that first travels from center to the sides,
 * and later from the sides to the center.
 *
 * {@link #inCenter} control what portion of the signal travels to the center
 * and {@link #inSide} the portion to the sides.
 *
 * Don't set the total of the two levels over 1 this is unstable.
 */
public class SideEcho extends Bouncelet {

    public InAudio inAudio = new InAudio("in", "Audio input wave");

    public InDouble inDelay = new InDouble("delay", "Echo delay [s]", 0.3, 0.0, 2.0);

    public InDouble inSide = new InDouble("level.side", "Side echo level", 0.5, 0.0, 1.0);
    public InDouble inCenter = new InDouble("level.center", "Center echo level", 0.3, 0.0, 1.0);

    public OutAudio outAudio = new OutAudio("out", "Audio output wave");

    private Buffer pingBuffer0;
    private Buffer pongBuffer0;
    private Buffer pingBuffer1;
    private Buffer pongBuffer1;
    /**
     * Input gain; starts at 1.0 and is replaced in setup once a level port is modified.
     */
    private double correction = 1.0;

    public SideEcho() {
        super("audio.effect.wave.echo.side-echo", "Echo from the center toward the sides");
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
            // All four lines share one length: delay times sample rate, truncated, at least 1
            // sample, so 0.3 s at 48000 Hz gives 14400.
            int size = (int) (inDelay.read() * AudioConfig.getSampleRate());
            if (size < 1) {
                size = 1;
            }
            if (pingBuffer0 == null) {
                pingBuffer0 = new Buffer(size);
            } else {
                pingBuffer0.setSize(size);
            }
            if (pongBuffer0 == null) {
                pongBuffer0 = new Buffer(size);
            } else {
                pongBuffer0.setSize(size);
            }
            if (pingBuffer1 == null) {
                pingBuffer1 = new Buffer(size);
            } else {
                pingBuffer1.setSize(size);
            }
            if (pongBuffer1 == null) {
                pongBuffer1 = new Buffer(size);
            } else {
                pongBuffer1.setSize(size);
            }
        }
        if (inSide.isModified() || inCenter.isModified()) {
            double side = Math.abs(inSide.peek());
            double center = Math.abs(inCenter.peek());
            // The defaults 0.5 and 0.3 give total 0.8, volume 1/0.2 = 5 and correction 2/6 ≈ 0.33.
            // At a total of 1 or more, volume is fixed at 100 and a warning is logged.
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
            // Only the average of both scaled channels enters the lines; the dry stereo signal is
            // added back per side in the outputs.
            double in = (inl + inr) / 2.0;

            double ping0 = pingBuffer0.peek();
            double pong0 = pongBuffer0.peek();
            double ping1 = pingBuffer1.peek();
            double pong1 = pongBuffer1.peek();

            // Both pairs get the same input in their ping line, and each pong line only echoes its
            // own ping, so each pair alternates every delay period.
            double newPing0 = in + pong0 * sideLevel;
            double newPong0 = ping0 * sideLevel;
            double newPing1 = in + pong1 * centerLevel;
            double newPong1 = ping1 * centerLevel;

            // The two lines of a pair are not cross-mixed when stored, so the pairs stay
            // independent of each other.
            pingBuffer0.push(newPing0);
            pongBuffer0.push(newPong0);
            pingBuffer1.push(newPing1);
            pongBuffer1.push(newPong1);

            // The outputs use the echoes read before this frame's pushes; the side pair sends ping
            // left and pong right, while the center pair is mapped the other way round.
            double out0 = inl + ping0 * sideLevel + pong1 * centerLevel;
            double out1 = inr + pong0 * sideLevel + ping1 * centerLevel;

            leftOutput[i] = (float) out0;
            rightOutput[i] = (float) out1;
        }
    }
}
