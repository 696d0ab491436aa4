/*
 * Per-channel echo that mixes a scaled dry path with four feed-forward taps on past input and four
 * feedback taps on past output. Through the AudioStateWaveBouncelet overrides, createStates makes
 * one EchoEngine per channel, and process works through one channel's samples with that channel's
 * engine. setup converts tap delays from seconds to whole samples and copies levels into arrays
 * shared by all channels. It recomputes the output gain whenever a level or the auto-gain switch
 * changes. process stores the uncorrected sum in the engine for the feedback taps and emits it
 * scaled by that gain.
 */
package org.welrano.decklight.bouncelets.audio.effect.wave.echo;

import org.welrano.decklight.GraphErrorType;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.AudioStateWaveBouncelet;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InBoolean;
import org.welrano.decklight.ports.InDouble;
import org.welrano.utils.Log;
import org.welrano.utils.Severity;

/**
 * Handles multiple echo taps (both forward (nonrecursive) and backward (recursive)).
 */
public class Echo extends AudioStateWaveBouncelet<EchoEngine> {
// ------------------------------ FIELDS ------------------------------

    public InAudio inAudio = new InAudio("in", "Input audio wave");

    public InDouble inSourceLevel = new InDouble("in.level", "Source level", 0.5, -1.0, 1.0);

    public InDouble inForw1Delay = new InDouble("forw1.delay", "Nonrecursive echo delay 1", 0.1, 0.0, 1.0);
    public InDouble inForw1Level = new InDouble("forw1.level", "Nonrecursive echo level 1", 0.0, -1.0, 1.0);
    public InDouble inForw2Delay = new InDouble("forw2.delay", "Nonrecursive echo delay 2", 0.17, 0.0, 1.0);
    public InDouble inForw2Level = new InDouble("forw2.level", "Nonrecursive echo level 2", 0.0, -1.0, 1.0);
    public InDouble inForw3Delay = new InDouble("forw3.delay", "Nonrecursive echo delay 3", 0.22, 0.0, 1.0);
    public InDouble inForw3Level = new InDouble("forw3.level", "Nonrecursive echo level 3", 0.0, -1.0, 1.0);
    public InDouble inForw4Delay = new InDouble("forw4.delay", "Nonrecursive echo delay 4", 0.31, 0.0, 1.0);
    public InDouble inForw4Level = new InDouble("forw4.level", "Nonrecursive echo level 4", 0.0, -1.0, 1.0);

    public InDouble inBack1Delay = new InDouble("back1.delay", "Recursive echo delay 1", 0.1, 0.0, 1.0);
    public InDouble inBack1Level = new InDouble("back1.level", "Recursive echo level 1", 0.0, -1.0, 1.0);
    public InDouble inBack2Delay = new InDouble("back2.delay", "Recursive echo delay 2", 0.17, 0.0, 1.0);
    public InDouble inBack2Level = new InDouble("back2.level", "Recursive echo level 2", 0.0, -1.0, 1.0);
    public InDouble inBack3Delay = new InDouble("back3.delay", "Recursive echo delay 3", 0.22, 0.0, 1.0);
    public InDouble inBack3Level = new InDouble("back3.level", "Recursive echo level 3", 0.0, -1.0, 1.0);
    public InDouble inBack4Delay = new InDouble("back4.delay", "Recursive echo delay 4", 0.31, 0.0, 1.0);
    public InDouble inBack4Level = new InDouble("back4.level", "Recursive echo level 4", 0.0, -1.0, 1.0);

    public InBoolean inAutoGain = new InBoolean("autogain", "Automatic gain correction", true);

    /**
     * Java fills these arrays in textual field order, so they must stay below the port fields they
     * list; moved above them, they would hold nulls.
     */
    private InDouble[] inForwDelay = new InDouble[]{
        inForw1Delay,
        inForw2Delay,
        inForw3Delay,
        inForw4Delay
    };
    private InDouble[] inForwLevel = new InDouble[]{
        inForw1Level,
        inForw2Level,
        inForw3Level,
        inForw4Level
    };
    private InDouble[] inBackDelay = new InDouble[]{
        inBack1Delay,
        inBack2Delay,
        inBack3Delay,
        inBack4Delay
    };
    private InDouble[] inBackLevel = new InDouble[]{
        inBack1Level,
        inBack2Level,
        inBack3Level,
        inBack4Level
    };
    /**
     * Tap delays in samples and tap levels as last read from the ports; index t belongs to tap
     * t+1.
     */
    private final int[] forwDelay = new int[4];
    private final double[] forwLevel = new double[4];
    private final int[] backDelay = new int[4];
    private final double[] backLevel = new double[4];

    /**
     * Gain applied to each emitted sample after the feedback loop; 1.0 when auto gain is off.
     */
    private double correction = 1.0;

    public OutAudio outAudio = new OutAudio("out", "Output audio wave");

    public Echo() {
        super("audio.effect.wave.echo.x-echo",
            "4-tap recursive and 4-tap nonrecursive echos",
            true);
        super.setSkillType(SkillType.SIMPLIFIED);

        for (InDouble inDelay : inForwDelay) {
            inDelay.setScaleType(ScaleType.LOG2);
        }
        for (InDouble inDelay : inBackDelay) {
            inDelay.setScaleType(ScaleType.LOG2);
        }

        // Every tap is first marked advanced, then the first two recursive taps are set back to
        // simplified; reversing this order would leave them advanced.
        for (int i = 0; i < 4; i++) {
            inForwDelay[i].setSkillType(SkillType.ADVANCED);
            inForwLevel[i].setSkillType(SkillType.ADVANCED);
            inBackDelay[i].setSkillType(SkillType.ADVANCED);
            inBackLevel[i].setSkillType(SkillType.ADVANCED);
        }
        inBack1Delay.setSkillType(SkillType.SIMPLIFIED);
        inBack1Level.setSkillType(SkillType.SIMPLIFIED);
        inBack2Delay.setSkillType(SkillType.SIMPLIFIED);
        inBack2Level.setSkillType(SkillType.SIMPLIFIED);
    }

    @Override
    public boolean checkForChanges() {
        return false;
    }

    @Override
    protected EchoEngine[] createStates(int nbChans) {
        // Each engine keeps one second of history, matching the 1.0 s maximum on the delay ports;
        // setup caps forward delays below this size.
        int sampleCount = AudioConfig.getSampleRate();
        EchoEngine[] result = new EchoEngine[nbChans];
        for (int i = 0; i < nbChans; i++) {
            result[i] = new EchoEngine(sampleCount);
        }
        return result;
    }

    @Override
    public void setup(boolean changes) {
        int sampleRate = AudioConfig.getSampleRate();
        for (int i = 0; i < 4; i++) {
            if (inForwDelay[i].isModified()) {
                // Seconds are converted to samples and rounded: 0.1 s at 48000 Hz gives 4800.5,
                // truncated to 4800. The cap at sampleRate - 1 keeps the tap inside the engine,
                // whose input lookup asserts time < size.
                forwDelay[i] = (int) (inForwDelay[i].read() * sampleRate + 0.5);
                if (forwDelay[i] >= sampleRate) {
                    forwDelay[i] = sampleRate - 1;
                }
            }
            if (inForwLevel[i].isModified()) {
                forwLevel[i] = inForwLevel[i].read();
                // Only level changes set the flag; delays do not affect the gain, so a delay
                // change alone skips the recomputation.
                changes = true;
            }
            if (inBackDelay[i].isModified()) {
                backDelay[i] = (int) (inBackDelay[i].read() * sampleRate + 0.5);
                if (backDelay[i] < 0) {
                    backDelay[i] = 0;
                }
            }
            if (inBackLevel[i].isModified()) {
                backLevel[i] = inBackLevel[i].read();
                changes = true;
            }
        }
        if (inSourceLevel.isModified() || inAutoGain.isModified()) {
            changes = true;
        }
        if (changes) {
            // Auto gain estimates total gain as the dry level plus the forward levels plus the
            // extra gain of the feedback loop, 1/(1 - backSum) - 1. With the defaults (source 0.5,
            // all taps 0), sum is 0.5 and correction is (1 + 2)/2 = 1.5. With backSum 0.5, sum is
            // 1.5 and correction is (1 + 0.667)/2 ≈ 0.83.
            if (inAutoGain.read()) {
                double sum = Math.abs(inSourceLevel.read());
                for (int t = 0; t < 4; t++) {
                    sum += Math.abs(forwLevel[t]);
                }
                double backSum = 0.0;
                for (int t = 0; t < 4; t++) {
                    backSum += Math.abs(backLevel[t]);
                }
                // A feedback sum of 1 or more makes the loop gain unbounded, so 100 is added
                // instead, which drives the correction toward 0.505.
                if (backSum >= 1.0) {
                    super.log(GraphErrorType.IllegalArgument,
                        Severity.Warning,
                        "The echo is unstable. Sum of backward levels {0} >= 1",
                        backSum);
                    sum += 100.0;
                } else {
                    sum += 1.0 / (1.0 - backSum) - 1.0;
                }
                // The correction is the midpoint between 1 and 1/sum; a zero sum, with every level
                // at zero, would divide by zero, so it falls back to 1.
                correction = sum > 0.0 ? (1.0 + 1.0 / sum) / 2.0 : 1.0;
                Log.debug("Echo correction: {0}", correction);
            } else {
                correction = 1.0;
            }
        }
    }

    @Override
    public void process(EchoEngine state, float[] input, float[] output) {
        double sourceLevel = inSourceLevel.read();
        for (int i = 0; i < output.length; i++) {
            double out = input[i] * sourceLevel;
            // The input is pushed before the forward taps are read, so a tap delay of 0 returns
            // the current sample.
            state.pushInput(input[i]);
            for (int t = 0; t < 4; t++) {
                double forw = state.getPastInput(forwDelay[t]) * forwLevel[t];
                out += forw;
                // Feedback taps read the outputs of earlier frames, because this frame's output is
                // stored only after the tap loop.
                double back = state.getPastOutput(backDelay[t]) * backLevel[t];
                out += back;
            }
            // The stored value is the uncorrected sum, so the gain correction never enters the
            // feedback path.
            state.pushOutput(out);
            output[i] = (float) (out * correction);
        }
    }
}
