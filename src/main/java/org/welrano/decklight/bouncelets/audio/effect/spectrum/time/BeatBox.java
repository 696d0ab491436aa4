/*
 * Scales each spectrum bin by how far its level rises above a per-bin minimum average tracked over
 * time, in a channel's BeatExtractEngine. createStates sizes the engines from the threshold and
 * smoothing durations, and checkForChanges reports when the bin count or those durations change.
 * process builds a roughness map in mountains, then averages it across neighbouring bins into
 * shadow. It then turns shadow into a gain between 0 and 1 applied to the output. The mountains
 * and shadow arrays are shared by all channels and rewritten on every call.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.time;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.bouncelets.audio.base.AudioMath;
import org.welrano.decklight.bouncelets.audio.base.AudioStateSpectrumBouncelet;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrumPreset;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.PortValueSetter;
import org.welrano.decklight.bouncelets.audio.ports.Presetter;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InBoolean;
import org.welrano.decklight.ports.InDouble;
import org.welrano.decklight.ports.InInt;
import org.welrano.utils.Log;

/**
 * Enhances rough, rhythmic sounds in a spectrum.
 *
 */

public class BeatBox extends AudioStateSpectrumBouncelet<BeatExtractEngine> {

    private float[] mountains;
    private float[] shadow;
    private int nbBins;

    public enum Preset implements Presetter<BeatBox> {
        BeatExtract(20, 30, 5, 12, false),
        BeatSoftEnhance(20, 30, 0, 12, false),
        BeatHardEnhance(20, 30, 0, 12, true),
        BeatFilter(5, 20, 0, -1, true),
        P3(5, 30, 0, 12, false),
        ;
        private final int avgSpan;
        private final double coverage;
        private final double gate;
        private final double amplitude;
        private final boolean quadratic;

        private Preset(int avgSpan, double coverage, double gate, double amplitude, boolean quadratic) {
            this.avgSpan = avgSpan;
            this.coverage = coverage;
            this.gate = gate;
            this.amplitude = amplitude;
            this.quadratic = quadratic;
        }

        @Override
        public void apply(BeatBox bouncelet, PortValueSetter setter) {
            // reset runs first, so each preset starts from block size 2048, overlap 4, threshold
            // 0.1 s and smoothing 0.03 s before its own five values are set.
            reset(bouncelet, setter);
            setter.setPortValue(bouncelet.inAvgSpan, avgSpan);
            setter.setPortValue(bouncelet.inCoverage, coverage);
            setter.setPortValue(bouncelet.inGate, gate);
            setter.setPortValue(bouncelet.inAmplitude, amplitude);
            setter.setPortValue(bouncelet.inQuadratic, quadratic);
        }

        private static void reset(BeatBox bouncelet, PortValueSetter setter) {
            setter.setBlockSize(PowerOf2.p2048);
            setter.setOverlap(PowerOf2.p4);

            bouncelet.inThreshold.write(0.1);
            bouncelet.inSmoothing.write(0.03);
        }
    }

    public InSpectrum inAudio = new InSpectrum("in", "Input audio spectrum");

    public InSpectrumPreset<BeatBox, Preset> inPreset = new InSpectrumPreset<>(Preset.class, "Presets", "Predefined settings",
            Preset.BeatExtract);

    public InDouble inThreshold = new InDouble("threshold", "Duration threshold [s]", 0.1, 0.001, 10.0);

    public InDouble inSmoothing = new InDouble("smoothing", "Smoothing duration [s]", 0.03, 0.0001, 0.1);

    public InInt inAvgSpan = new InInt("avgspan", "Averaging [bins]", 20, 0, 50);

    public InDouble inCoverage = new InDouble("coverage", "Coverage [dB]", 30, 1, 100);

    public InDouble inGate = new InDouble("gate", "Cut gate level [dB]", 5, 0, 10);

    public InDouble inAmplitude = new InDouble("amplitude", "Max amplitude", 12, -24, 24);

    public InBoolean inQuadratic = new InBoolean("quadratic", "Square amplitudes", false);

    public OutSpectrum outAudio = new OutSpectrum("out", "Output audio spectrum");

    public BeatBox() {
        super("audio.effect.spectrum.time.beat-box", "Enhance rough sounds (rhythmics)", true);
        setSkillType(SkillType.ADVANCED);

        inPreset.setSkillType(SkillType.SIMPLIFIED);

        inThreshold.setScaleType(ScaleType.LOG2);
        inSmoothing.setScaleType(ScaleType.LOG2);

        inAvgSpan.setScaleType(ScaleType.CUBE);

        inAvgSpan.setSkillType(SkillType.ADVANCED);
        inThreshold.setSkillType(SkillType.ADVANCED);
        inSmoothing.setSkillType(SkillType.ADVANCED);
        inCoverage.setSkillType(SkillType.ADVANCED);
        inGate.setSkillType(SkillType.ADVANCED);
        inAmplitude.setSkillType(SkillType.ADVANCED);
        inQuadratic.setSkillType(SkillType.ADVANCED);
    }

    @Override
    public boolean checkForChanges() {
        SpectrumData audio = inAudio.peek();

        if (audio.nbBins != nbBins) {
            return true; //state dirty
        } else {
            if (inThreshold.isModified() || inSmoothing.isModified())
                return true; //state dirty
            else
                return false;
        }
    }

    @Override
    protected BeatExtractEngine[] createStates(int nbChans) {
        SpectrumData audio = inAudio.peek();
        this.nbBins = audio.nbBins;
        // Lengths are the durations divided by one frame's real duration, rounded and floored at
        // 1. Example: with 0.01 s frames, threshold 0.1 gives 10 and smoothing 0.03 gives 3.
        int length = (int) (inThreshold.read() / audio.getRealDuration() + 0.5);
        if (length < 1) length = 1;

        int avgLength = (int) (inSmoothing.read() / audio.getRealDuration() + 0.5);
        if (avgLength < 1) avgLength = 1;

        Log.debug("Length={0}; Avg Length={1}", length, avgLength);

        BeatExtractEngine[] result = new BeatExtractEngine[nbChans];
        for (int i = 0; i < nbChans; i++) {
            result[i] = new BeatExtractEngine(audio.nbBins, length, avgLength);
        }

        mountains = new float[audio.nbBins];
        shadow = new float[audio.nbBins];

        return result;
    }

    @Override
    public void process(BeatExtractEngine engine, int chan, Cmplx[] input, Cmplx[] output) {
        engine.push(input);
        for (int i = 0; i < input.length; i++) {
            float level = input[i].magApprox();
            // The indicator is the smallest of up to three ratios: this bin's level over its own
            // minimum average and over each existing neighbour's. Since getRoughness yields at
            // least 1, so does the indicator. Example: level 4 against minima 1, 2 and 0 gives 4,
            // 2 and 1, hence 1.
            float indicator = getRoughness(engine, level, i);
            if (i > 0) {
                float neighbour = getRoughness(engine, level, i - 1);
                if (neighbour < indicator)
                    indicator = neighbour;
            }
            if (i < input.length - 1) {
                float neighbour = getRoughness(engine, level, i + 1);
                if (neighbour < indicator)
                    indicator = neighbour;
            }
            mountains[i] = (float) AudioMath.levelToDb0(indicator);
        }

        int avgSpan = inAvgSpan.read();

        //calc shadows
        float sum = 0;
        // Primes a running sum with picks -avgSpan to avgSpan-1, so each loop step completes a
        // centred window of 2*avgSpan+1 values. Example with avgSpan 2: bin 0 adds pick 2,
        // averages picks -2..2, then drops pick -2. With avgSpan 0 the window is the bin alone.
        for (int i = -avgSpan; i < avgSpan; i++) {
            sum += pick(i);
        }

        float correction = 1f / (avgSpan * 2 + 1);
        for (int i = 0; i < input.length; i++) {
            sum += pick(i + avgSpan);
            shadow[i] = sum * correction;
            sum -= pick(i - avgSpan);
        }

        // When input and output are different arrays, the input is copied first so the gain below
        // scales the copy.
        if (input != output) {
            for (int i = 0; i < input.length; i++) {
                output[i].set(input[i]);
            }
        }
        float coverage = (float) inCoverage.read().doubleValue();
        float gate = (float) inGate.read().doubleValue();
        // gatedCoverage normalises the gated shadow range. Its floor of 1 avoids a zero or
        // negative divisor when gate is close to or above coverage.
        float gatedCoverage = (coverage - gate);
        if (gatedCoverage <= 1) {
            gatedCoverage = 1;
        }

        float amplitude = (float) inAmplitude.read().doubleValue();
        // A negative amplitude selects reverse mode, and only its magnitude, converted from dB,
        // scales the gain.
        boolean reverse = amplitude < 0;
        amplitude = (float) AudioMath.dbToLevel(Math.abs(amplitude));
        boolean squared = inQuadratic.read();
        for (int i = 0; i < input.length; i++) {
            float level = shadow[i];

            // Example with coverage 30 and gate 5, so gatedCoverage is 25: a shadow of 15 becomes
            // 10 and gives 0.4 times the amplitude factor. A shadow of 40 is clamped to 30 and
            // gets the full factor, then is capped at 1.
            if (level > coverage) {
                level = coverage;
            }

            // Reverse mode flips the scale, so the least rough bins get the most gain.
            if (reverse) {
                level = coverage - level;
            }

            level -= gate;
            if (level < 0) {
                level = 0;
            }

            // Squaring leaves a full-scale value unchanged but cuts mid values harder, for example
            // 0.4 becomes 0.16 before the amplitude factor.
            if (squared) {
                level = (level / gatedCoverage) * (level / gatedCoverage) * amplitude;
            } else {
                level = ((level * amplitude) / gatedCoverage);
            }

            if (level > 1) {
                level = 1;
            }

            output[i].mul(level);
        }
    }

    /**
     * Returns the ratio of level to the engine's minimum average for binNum, or 1 when the level
     * does not exceed it or the minimum is 0.
     */
    private float getRoughness(BeatExtractEngine engine, float level, int binNum) {
        float minAvg = engine.getMinAvgLevel(binNum);
        if (level > minAvg && minAvg != 0) {
            return level / minAvg;
        } else {
            return 1;
        }
    }

    /**
     * Mirrors indices at both ends: -1 maps to 1, -2 to 2, nbBins to nbBins-1. Only one reflection
     * is handled, so avgSpan must stay below nbBins.
     */
    private float pick(int index) {
        if (index < 0) {
            return mountains[-index];
        }
        if (index >= nbBins) {
            return mountains[nbBins * 2 - index - 1];
        }
        return mountains[index];
    }
}
