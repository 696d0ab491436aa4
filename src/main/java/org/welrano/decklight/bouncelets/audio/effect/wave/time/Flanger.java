/*
 * Flanges audio by mixing each sample with a copy delayed by an amount that sweeps periodically.
 * The sweep follows 1−cos or a triangle. setup caches the port values into fields. createStates
 * sizes one FlangerState history per channel from the cached depth and sets its starting angle.
 * process reads and advances that state's angle sample by sample. Presets write a fixed set of
 * ports through a PortValueSetter.
 */
package org.welrano.decklight.bouncelets.audio.effect.wave.time;

import org.welrano.decklight.bouncelets.audio.Buffer;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.AudioStateWaveBouncelet;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrumPreset;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bouncelets.audio.ports.PortValueSetter;
import org.welrano.decklight.bouncelets.audio.ports.Presetter;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InBoolean;
import org.welrano.decklight.ports.InDouble;
import org.welrano.math.FastMath;
import org.welrano.utils.Log;

public class Flanger extends AudioStateWaveBouncelet<FlangerState> {

    /**
     * Each preset sets rate, depth, skew, strength and the triangle switch, and leaves the initial
     * phase alone.
     */
    public static enum Preset implements Presetter<Flanger> {
        Narrow() {
            @Override
            public void apply(Flanger b, PortValueSetter setter) {
                setter.setPortValue(b.inRate, 4.0);
                setter.setPortValue(b.inDepth, -3.0);
                setter.setPortValue(b.inSkew, 0.0);
                setter.setPortValue(b.inStrength, 1.0);
                setter.setPortValue(b.inTriangle, false);
            }
        },
        Wide() {
            @Override
            public void apply(Flanger b, PortValueSetter setter) {
                setter.setPortValue(b.inRate, 4.0);
                setter.setPortValue(b.inDepth, -2.0);
                setter.setPortValue(b.inSkew, 0.5);
                setter.setPortValue(b.inStrength, 1.0);
                setter.setPortValue(b.inTriangle, false);
            }
        },
        Bubbles() {
            @Override
            public void apply(Flanger b, PortValueSetter setter) {
                setter.setPortValue(b.inRate, 0.05);
                setter.setPortValue(b.inDepth, -2.0);
                setter.setPortValue(b.inSkew, -0.99);
                setter.setPortValue(b.inStrength, 1.0);
                setter.setPortValue(b.inTriangle, false);
            }
        },
        MachineGun() {
            @Override
            public void apply(Flanger b, PortValueSetter setter) {
                setter.setPortValue(b.inRate, 0.07);
                setter.setPortValue(b.inDepth, -1.5);
                setter.setPortValue(b.inSkew, 0.99);
                setter.setPortValue(b.inStrength, 1.0);
                setter.setPortValue(b.inTriangle, true);
            }
        };
    };

    public InAudio inAudio = new InAudio("in", "Input audio wave");
    public InDouble inRate = new InDouble("period", "Flange period [s]", 4, 0.01, 10);
    public InDouble inDepth = new InDouble("depth", "Flange depth", -3, -5, 0);
    public InSpectrumPreset<Flanger, Preset> inPreset = new InSpectrumPreset<>(
            Preset.class, "Presets", "Predefined settings", Preset.Narrow);
    public InDouble inSkew = new InDouble("skew", "Phase to rate skew", 0, -0.99, 0.99);
    public InDouble inStrength = new InDouble("strength", "Wet/Dry ratio", 1.0, 0.0, 1.0);
    public InDouble inPhase = new InDouble("phase", "Initial phase [\u03c0]",
            0.0, 0.0, 2.0);
    public InBoolean inTriangle = new InBoolean("triangle", "Use triangular instead of sine variation", false);

    public OutAudio outAudio = new OutAudio("out", "Output audio wave");

    /**
     * Sweep period in seconds, as read from the period port.
     */
    private double rate;
    /**
     * Peak delay in seconds, 10 raised to the depth port. For example, −3 gives 0.001 s.
     */
    private double depth;
    private double dryLevel;
    private double wetLevel;
    private double skew;
    private boolean triangular;

    public Flanger() {
        super("audio.effect.wave.time.flanger", "Mix with a delay-varying copy", true);
        super.setSkillType(SkillType.SIMPLIFIED);
        inPreset.setSkillType(SkillType.SIMPLIFIED);
        inSkew.setSkillType(SkillType.ADVANCED);
        inStrength.setSkillType(SkillType.ADVANCED);
        inPhase.setSkillType(SkillType.EXPERT);
        inRate.setScaleType(ScaleType.LOG2);
    }

    @Override
    public boolean checkForChanges() {
        // A new depth changes the history size and a new phase changes the starting angle. Only
        // these two report changes.
        if (!inDepth.isModified() && !inPhase.isModified())
            return false;

        return true;
    }

    @Override
    protected FlangerState[] createStates(int nbChans) {
        // This reads the cached depth field, which only setup assigns, so setup must already have
        // run with the new depth. For example, 0.001 s at 44100 Hz gives 44 + 1 = 45 slots.
        int historySize = (int) (depth * AudioConfig.getSampleRate()) + 1;
        Log.debug("Flanger history size: {0}", historySize);
        FlangerState[] result = new FlangerState[nbChans];
        for (int i = 0; i < nbChans; i++) {
            if (states != null && i < states.length) {
                result[i] = states[i]; // reuse existing buffers
                Buffer b = result[i].getBuffer();
                b.setSize(historySize);
            } else {
                result[i] = new FlangerState(historySize);
            }
            // The phase port is in units of π, so 1.0 starts the sweep at its peak delay.
            result[i].setAngle(inPhase.read().doubleValue() * Math.PI);
        }
        return result;
    }

    @Override
    public void setup(boolean changes) {
        if (inRate.isModified()) {
            rate = inRate.read().doubleValue();
        }
        if (inDepth.isModified()) {
            depth = Math.pow(10, inDepth.read().doubleValue());
        }
        if (inStrength.isModified()) {
            // The wet level is the strength and the dry level is fixed at 1. Both are then scaled
            // so that their squares sum to 1. For example, strength 1 gives 0.707 for each, and
            // strength 0 leaves dry 1, wet 0.
            wetLevel = inStrength.read().doubleValue();
            dryLevel = 1.0;
            double correction = 1.0 / Math.sqrt(wetLevel * wetLevel + dryLevel * dryLevel);
            wetLevel *= correction;
            dryLevel *= correction;
        }
        if (inSkew.isModified()) {
            skew = inSkew.read().doubleValue();
        }
        if (inTriangle.isModified()) {
            triangular = inTriangle.read().booleanValue();
        }
    }

    /**
     * Reads a fractional delay by linear interpolation between the two neighbouring whole-sample
     * delays. Delay 0 stands for the current sample. For example, 2.25 blends past(2)×0.75 with
     * past(3)×0.25.
     */
    private float getPast(Buffer buffer, float delay, float curSample) {
        int i0 = (int) delay;
        int i1 = i0 + 1;
        float w1 = delay - i0;
        float w0 = 1.0f - w1;
        float s0 = (i0 == 0) ? curSample : buffer.getPast(i0);
        float s1 = (i1 == 0) ? curSample : buffer.getPast(i1);
        return s0 * w0 + s1 * w1;
    }

    private float tri(double angle) {
        // Wraps the angle into [0, 2π). The result rises linearly from 0 to 2 over the first half
        // and falls back over the second, matching the 0..2 range of 1−cos.
        angle -= 2 * Math.PI * FastMath.floor(angle / (2 * Math.PI));
        if (angle < Math.PI) {
            return (float) (angle * 2.0 / Math.PI);
        } else {
            return (float) (2.0 - (angle - Math.PI) * 2.0 / Math.PI);
        }
    }

    @Override
    public void process(FlangerState state, float[] input, float[] output) {
        Buffer buffer = state.getBuffer();
        double angle = state.getAngle();
        // Half the peak delay in samples, because both sweep shapes peak at 2. The delay therefore
        // reaches depth×sampleRate.
        float smpDepth = (float) depth * AudioConfig.getSampleRate() / 2f;
        double sampleRate = AudioConfig.getSampleRate();

        assert (input.length == output.length);
        for (int i = 0; i < input.length; i++) {
            float curSample = input[i];
            // The current sample is pushed before reading the past, so past index 1 is the
            // previous input.
            buffer.push(curSample);

            float delay;
            if (triangular) {
                delay = tri(angle) * smpDepth;
            } else {
                delay = (float) (1.0 - FastMath.fastCos(angle)) * smpDepth;
                // This clamps to zero in case the cosine value exceeds one.
                if (delay < 0)
                    delay = 0;
            }
            float mixSample = getPast(buffer, delay, curSample);
            output[i] = curSample * (float) dryLevel + mixSample * (float) wetLevel;
            double phase = rate;
            if (skew != 0) {
                // Skew stretches or shrinks the period along the sweep. For example, skew 0.5
                // makes it 1.5× the rate at angle 0 and 0.5× at angle π.
                phase = rate * (1 + skew * FastMath.fastCos(angle));
            }
            angle += 2 * Math.PI / (sampleRate * phase);
        }
        // Wrapping once per block keeps the stored angle small while leaving the phase unchanged.
        angle -= 2 * Math.PI * FastMath.floor(angle / (2 * Math.PI));
        state.setAngle(angle);
    }

}
