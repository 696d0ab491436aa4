/*
 * Splits each frame of an input spectrum into two outputs: one carries the fast amplitude rises of
 * each bin and the other carries the remainder, with the work done by EdgeExtractor. setup() turns
 * the port values, given in seconds and dB, into frame counts and level factors. It rebuilds the
 * extractors whenever a port changes or the channel or bin count of the input differs from the
 * last build. The stereo mode chooses between one single-channel extractor per channel and one
 * shared extractor that sees all channels. process() takes one channel per call, and in the shared
 * modes the frame is analysed only on the call for channel 0, so channel 0 must be processed first
 * in each frame.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.time;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.bouncelets.audio.base.AudioExtractSpectrumBouncelet;
import org.welrano.decklight.bouncelets.audio.base.AudioMath;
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
import org.welrano.decklight.ports.InputPort;

public class EdgeExtract extends AudioExtractSpectrumBouncelet {
    
    /**
     * Bundles of port settings: each sets a block size of 128 or 512, an overlap of 4 and the
     * seven detection ports, and leaves the stereo mode, hard and maxJump ports as they are.
     */
    public enum Preset implements Presetter<EdgeExtract> {
        Short {
            @Override
            public void apply(EdgeExtract bouncelet, PortValueSetter setter) {
                setter.setBlockSize(PowerOf2.p128);
                setter.setOverlap(PowerOf2.p4);
                
                setter.setPortValue(bouncelet.inThreshold, 0.017);
                setter.setPortValue(bouncelet.inSmoothing, 0.014);
                setter.setPortValue(bouncelet.inSensivity, 5.0);
                setter.setPortValue(bouncelet.inAttackDelay, 0.0);
                setter.setPortValue(bouncelet.inAttackSpeed, 1.0);
                setter.setPortValue(bouncelet.inMinSpan, 10);
                setter.setPortValue(bouncelet.inSpread, 3);
            }
        },        
        /**
         * Compared with Short: a higher threshold, a much faster recovery of the attack level and
         * no spreading.
         */
        Transients {
            @Override
            public void apply(EdgeExtract bouncelet, PortValueSetter setter) {
                setter.setBlockSize(PowerOf2.p128);
                setter.setOverlap(PowerOf2.p4);
                
                setter.setPortValue(bouncelet.inThreshold, 0.1);
                setter.setPortValue(bouncelet.inSmoothing, 0.03);
                setter.setPortValue(bouncelet.inSensivity, 5.0);
                setter.setPortValue(bouncelet.inAttackDelay, 0.0);
                setter.setPortValue(bouncelet.inAttackSpeed, 15.0);
                setter.setPortValue(bouncelet.inMinSpan, 20);
                setter.setPortValue(bouncelet.inSpread, 0);
            }
        },
        Long {
            @Override
            public void apply(EdgeExtract bouncelet, PortValueSetter setter) {
                setter.setBlockSize(PowerOf2.p512);
                setter.setOverlap(PowerOf2.p4);
                
                setter.setPortValue(bouncelet.inThreshold, 0.069);
                setter.setPortValue(bouncelet.inSmoothing, 0.057);
                setter.setPortValue(bouncelet.inSensivity, 5.0);
                setter.setPortValue(bouncelet.inAttackDelay, 0.0);
                setter.setPortValue(bouncelet.inAttackSpeed, 3.0);
                setter.setPortValue(bouncelet.inMinSpan, 10);
                setter.setPortValue(bouncelet.inSpread, 3);
            }
        },
        ;
        
    }
    
    /**
     * Chooses how channels share detection: Independent gives each channel its own extractor,
     * MixedLock detects on the sum of all channels, and SplitLock detects per channel but drives
     * one common attack level.
     */
    public enum StereoMode {
        Independent("Independent"), MixedLock("Mixed Lock"), SplitLock("Split Lock"),
        ;
        
        /**
         * Display label returned by toString, which can differ from the constant name, as "Mixed
         * Lock" does.
         */
        private String name;
        
        private StereoMode(String name) {
            this.name = name;
        }
        
        @Override
        public String toString() {
            return name;
        }
        
    }
    
    // Ports
    
    public InSpectrum inAudio = new InSpectrum("in", "Input audio spectrum");
    public InSpectrumPreset<EdgeExtract, Preset> inPreset = new InSpectrumPreset<>(Preset.class, "Presets", "Predefined settings", Preset.Short);
    
    public InputPort<StereoMode> inStereoMode = new InputPort<>(StereoMode.class, "Stereo Mode", "Stereo handling scheme", StereoMode.SplitLock);
    
    public InDouble inThreshold = new InDouble("threshold", "Duration threshold (minimizer) [s]", 0.017, 0.001, 10.0);
    public InDouble inSmoothing = new InDouble("smoothing", "Smoothing duration (averager) [s]", 0.014, 0.0001, 1.0);
    public InDouble inSensivity = new InDouble("sensivity", "Sensivity [dB]", 5.0f, 0.0f, 100.0f);
    public InDouble inAttackDelay = new InDouble("attack.delay", "Attack delay [s]", 0.0f / 10.0f, 0.0f / 10.0f, 1.0f);
    public InDouble inAttackSpeed = new InDouble("attack.speed", "Attack speed [dB]", 1.0f, 0.0f, 100.0f);
    public InInt inMinSpan = new InInt("minSpan", "Minimal spectral spanning", 10, 1, 100);
    public InInt inSpread = new InInt("spread", "Spreading [bin]", 3, 0, 20);
    
    /**
     * When set, each contiguous run of detected bins starts from the average of the run's minimum
     * levels instead of each bin's own.
     */
    public InBoolean inHard = new InBoolean("hard", "Propagate start levels", false);
    /**
     * Given in dB; a bin louder than its tracked minimum by more than this factor pushes that
     * minimum up.
     */
    public InDouble inMaxJump = new InDouble("maxJump", "Maximum attack jump", 40.0f, 0.0f, 120.0f);
    
    public OutSpectrum outShort = new OutSpectrum("out.short", "Short sounds");
    public OutSpectrum outLong = new OutSpectrum("out.long", "Long sounds");
    
    // Private
    
    private EdgeExtractor extractor;
    /**
     * Used only in Independent mode, one per channel; extractor serves the other modes, and setup
     * leaves whichever of the two is unused as null.
     */
    private EdgeExtractor[] extractors;
    private StereoMode stereoMode;
    
    /**
     * Shape of the spectrum the extractors were built for; both start at 0, so the first setup
     * with a non-empty input builds them.
     */
    private int nbChannels;
    private int nbBins;
    
    /**
     * Reused one-element array that wraps a single channel's input so a one-channel extractor can
     * be fed without allocating each frame.
     */
    private Cmplx[][] cushion;
    
    public EdgeExtract() {
        super("audio.effect.spectrum.time.edge-x", "Extract fast amplitude variations");
        
        super.setSkillType(SkillType.ADVANCED);
        
        inThreshold.setScaleType(ScaleType.LOG2);
        inSmoothing.setScaleType(ScaleType.LOG2);
        inSensivity.setScaleType(ScaleType.LOG2);
        inAttackDelay.setScaleType(ScaleType.LOG2);
        inAttackSpeed.setScaleType(ScaleType.LOG2);
        
        inPreset.setSkillType(SkillType.SIMPLIFIED);
        
        inStereoMode.setSkillType(SkillType.NORMAL);
        inThreshold.setSkillType(SkillType.ADVANCED);
        inSensivity.setSkillType(SkillType.ADVANCED);
        inSmoothing.setSkillType(SkillType.ADVANCED);
        inMinSpan.setSkillType(SkillType.ADVANCED);
        inHard.setSkillType(SkillType.ADVANCED);
        inSpread.setSkillType(SkillType.ADVANCED);
        inAttackDelay.setSkillType(SkillType.ADVANCED);
        inAttackSpeed.setSkillType(SkillType.ADVANCED);
    }
    
    @Override
    protected OutSpectrum getOutput1() {
        return outShort;
    }
    
    @Override
    protected OutSpectrum getOutput2() {
        return outLong;
    }
    
    @Override
    public void setup() {
        SpectrumData audio = inAudio.peek();
        // Rebuilding discards all detector history, so it happens only when the input shape or a
        // detection port changes.
        if (nbChannels != audio.nbChannels || nbBins != audio.nbBins
                || inStereoMode.isModified()
                || inThreshold.isModified() || inSmoothing.isModified() || inSensivity.isModified() || inAttackSpeed.isModified() || inAttackDelay.isModified() || inMinSpan.isModified() || inSpread.isModified() || inHard.isModified() || inMaxJump.isModified()) {
            
            nbChannels = audio.nbChannels;
            nbBins = audio.nbBins;
            
            double threshold = inThreshold.read();
            // Seconds become a count of frames of getRealDuration() each, rounded to the nearest
            // by the +0.5 and kept at least 1; e.g. a 0.017 s threshold with 0.005 s frames gives
            // (int)(3.4 + 0.5) = 3.
            int length = (int) (threshold / audio.getRealDuration() + 0.5f);
            if (length < 1) {
                length = 1;
            }
            
            int avgLength = (int) (inSmoothing.read() / audio.getRealDuration() + 0.5f);
            if (avgLength < 1) {
                avgLength = 1;
            }
            
            // Same conversion, but 0 is allowed, so the attack level starts to recover on the next
            // frame.
            int attackDelay = (int) (inAttackDelay.read() / audio.getRealDuration() + 0.5f);
            
            // EdgeExtractor multiplies minimum levels by this factor, so the dB value is turned
            // into a level once here.
            float maxJump = (float) AudioMath.dbToLevel(inMaxJump.read());
            
            stereoMode = inStereoMode.read();
            // Each extractor here has one channel and its own history, so channels never affect
            // each other's detection.
            if (stereoMode == StereoMode.Independent) {
                extractor = null;
                extractors = new EdgeExtractor[audio.nbChannels];
                for (int i = 0; i < audio.nbChannels; i++) {
                    extractors[i] = new EdgeExtractor(1, audio.nbBins, length, avgLength, inSensivity.read(),
                            attackDelay, inAttackSpeed.read(), inMinSpan.read(), inSpread.read(), inHard.read(), false, maxJump);
                }
            } else {
                // The second-to-last flag selects split mode, which gives the shared extractor one
                // history per channel.
                extractor = new EdgeExtractor(audio.nbChannels, audio.nbBins, length, avgLength, inSensivity.read(),
                        attackDelay, inAttackSpeed.read(), inMinSpan.read(), inSpread.read(), inHard.read(), stereoMode == StereoMode.SplitLock, maxJump);
                extractors = null;
            }
        }
    }
    
    @Override
    public void process(int chan, Cmplx[] input, Cmplx[] shortx, Cmplx[] longx) {
        
        SpectrumData audio = inAudio.peek();
        // Independent mode: the channel's own extractor analyses and then splits this input in one
        // go, always as its channel 0.
        if (extractors != null) {
            if (cushion == null) {
                cushion = new Cmplx[1][];
            }
            cushion[0] = input;
            extractors[chan].analyzeMixed(cushion);
            extractors[chan].processMixed(input, 0, shortx, longx);
        } else {
            // Shared extractor: the whole multi-channel frame is analysed once, on the channel 0
            // call, and later channel calls reuse the resulting attack levels.
            if (chan == 0 && extractor != null) {
                if (stereoMode == StereoMode.SplitLock) {
                    extractor.analyseSplitted(audio.data);
                } else {
                    extractor.analyzeMixed(audio.data);
                }
            }
            // SplitLock splits each channel against its own level and pushes it into its channel
            // history; MixedLock splits against the level of the summed channels.
            if (stereoMode == StereoMode.SplitLock) {
                extractor.processSplitted(audio.data[chan], chan, shortx, longx);
            } else {
                extractor.processMixed(audio.data[chan], chan, shortx, longx);
            }
        }
        
    }
    
}
