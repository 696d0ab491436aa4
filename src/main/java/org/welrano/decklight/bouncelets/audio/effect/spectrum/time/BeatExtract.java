/*
 * Splits each spectrum block into a short-sounds output and a long-sounds output, bin by bin.
 * setup sizes the engines from the threshold and smoothing durations: one BeatExtractEngine per
 * channel, or a single shared engine in Mixed Lock mode. process pushes the block into its engine
 * and sets a bit for each bin that recently rose above the engine's lowest running average times
 * the sensitivity. It then prunes narrow runs of bits, widens the rest, and routes each bin to one
 * output. Per-bin ages and decay envelopes persist across blocks and are reset whenever setup
 * rebuilds the engines.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.time;

import java.util.BitSet;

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
import org.welrano.utils.Log;

public class BeatExtract extends AudioExtractSpectrumBouncelet
{

    /**
     * Named parameter sets, written through the setter by apply. RythmExtract and
     * TransientsExtract leave the decay speed at its current value, and no preset writes the
     * stereo mode or the floor.
     */
    static public enum Preset implements Presetter<BeatExtract>
    {

        ShortExtract {

            @Override
            public void apply(BeatExtract b, PortValueSetter setter)
            {
                setter.setPortValue(b.inThreshold, 0.100);
                setter.setPortValue(b.inSensivity, 20.0);
                setter.setPortValue(b.inSmoothing, 0.030);
                setter.setPortValue(b.inDecayEnabled, true);
                setter.setPortValue(b.inDecaySpeed, 4.0);
                setter.setPortValue(b.inFreqTrack, false);
                setter.setPortValue(b.inSpread, 0);
                setter.setPortValue(b.inMinSpan, 1);
                setter.setOverlap(PowerOf2.p4);
                setter.setBlockSize(PowerOf2.p512);
            }
        },
        RythmExtract {

            @Override
            public void apply(BeatExtract b, PortValueSetter setter)
            {
                setter.setPortValue(b.inThreshold, 0.016);
                setter.setPortValue(b.inSensivity, 15.0);
                setter.setPortValue(b.inSmoothing, 0.015);
                setter.setPortValue(b.inDecayEnabled, false);
                setter.setPortValue(b.inFreqTrack, true);
                setter.setPortValue(b.inSpread, 3);
                setter.setPortValue(b.inMinSpan, 1);
                setter.setOverlap(PowerOf2.p4);
                setter.setBlockSize(PowerOf2.p128);
            }
        },
        TransientsExtract {

            @Override
            public void apply(BeatExtract b, PortValueSetter setter)
            {
                setter.setPortValue(b.inThreshold, 0.016);
                setter.setPortValue(b.inSensivity, 10.0);
                setter.setPortValue(b.inSmoothing, 0.015);
                setter.setPortValue(b.inDecayEnabled, false);
                setter.setPortValue(b.inFreqTrack, true);
                setter.setPortValue(b.inSpread, 0);
                // A run of short bins must cover at least 10 adjacent bins to stay in the short
                // output.
                setter.setPortValue(b.inMinSpan, 10);
                setter.setOverlap(PowerOf2.p4);
                setter.setBlockSize(PowerOf2.p128);
            }
        };
    }

    /**
     * Independent analyses each channel on its own; Mixed Lock analyses the channel sum once and
     * applies the same bin split to every channel. toString returns the display label.
     */
    static public enum StereoMode
    {

        Independent("Independent"),
        MixedLock("Mixed Lock");
        private String name;

        private StereoMode(String name)
        {
            this.name = name;
        }

        @Override
        public String toString()
        {
            return this.name;
        }
    }
    public InSpectrum inAudio = new InSpectrum("in", "Input audio spectrum");
    public InSpectrumPreset<BeatExtract, Preset> inPreset = new InSpectrumPreset<>(Preset.class, "Presets", "Predefined settings", Preset.ShortExtract);
    /**
     * Also fixes the engine window length in blocks: setup divides it by the block duration and
     * rounds, with a minimum of 1.
     */
    public InDouble inThreshold = new InDouble("threshold", "Duration threshold (and minimizer) [s]", 0.100, 0.001, 10.0);
    /**
     * Converted from dB to a level multiplier that scales each bin's reference level, so larger
     * values need a sharper rise to mark a bin as short.
     */
    public InDouble inSensivity = new InDouble("sensivity", "Sensivity [dB]", 20.0, 0, 100);
    public InputPort<StereoMode> inStereoMode = new InputPort<>(StereoMode.class, "Stereo Mode", "Stereo handling scheme", StereoMode.Independent);
    public InDouble inSmoothing = new InDouble("smoothing", "Smoothing (averaging) duration [s]", 0.030, 0.0001, 0.100);
    public InBoolean inDecayEnabled = new InBoolean("decay.enabled", "Enable short sounds decay", true);
    /**
     * 2 raised to this value is the decay in dB per second, so 4 gives 16 dB/s.
     */
    public InDouble inDecaySpeed = new InDouble("decay.speed", "Short sounds decay speed [log2(dB/s)]", 4.0, 1.0, 10.0);
    public InBoolean inFreqTrack = new InBoolean("freq.track", "Track varying frequencies", false);
    /**
     * Number of bins added on each side of every short run, applied after the min-span pass.
     */
    public InInt inSpread = new InInt("spreading", "Spreading of short sounds in frequencies [bins]", 0, 0, 10);
    public InInt inMinSpan = new InInt("minspan", "Minimum short sound span [bins]", 1, 1, 30);
    /**
     * Lower bound on each bin's reference level, applied before the sensitivity factor.
     */
    public InDouble inFloor = new InDouble("floor", "Floor threshold level [dB]", -80.0, -100.0, 0.0);
    public OutSpectrum outShort = new OutSpectrum("out.short", "Short sounds");
    public OutSpectrum outLong = new OutSpectrum("out.long", "Long sounds");
    private StereoMode stereoMode;
    /**
     * Holds one engine per channel in Independent mode and a single engine in Mixed Lock; beatSet,
     * ages and decayLevels share the same first dimension.
     */
    private BeatExtractEngine[] engines;
    private BitSet[] beatSet;
    /**
     * Channel-sum spectrum, allocated only in Mixed Lock mode and null otherwise.
     */
    private Cmplx[] source;
    /**
     * Number of consecutive blocks each bin has stayed below its threshold.
     */
    private int[][] ages;
    /**
     * Decaying peak envelope per bin, used only while decay is enabled.
     */
    private float[][] decayLevels;
    private int nbBins;
    private int nbChannels;
    /**
     * Per-block multiplier applied to the decay envelope, derived in setup.
     */
    private double decayFactor;
    private float floor;
    private double blockDuration;

    /**
     * Threshold, smoothing and decay speed use log2 scales, and each port gets its own skill type.
     */
    public BeatExtract()
    {
        super("audio.effect.spectrum.time.beat-x", "Split short and long sounds");
        super.setSkillType(SkillType.ADVANCED);

        inThreshold.setScaleType(ScaleType.LOG2);
        inSmoothing.setScaleType(ScaleType.LOG2);
        inDecaySpeed.setScaleType(ScaleType.LOG2);

        inPreset.setSkillType(SkillType.SIMPLIFIED);
        inThreshold.setSkillType(SkillType.NORMAL);
        inSensivity.setSkillType(SkillType.NORMAL);
        inStereoMode.setSkillType(SkillType.NORMAL);
        inSmoothing.setSkillType(SkillType.ADVANCED);
        inDecayEnabled.setSkillType(SkillType.ADVANCED);
        inDecaySpeed.setSkillType(SkillType.ADVANCED);
        inSpread.setSkillType(SkillType.ADVANCED);
        inMinSpan.setSkillType(SkillType.ADVANCED);
        inFloor.setSkillType(SkillType.ADVANCED);
    }

    @Override
    protected OutSpectrum getOutput1()
    {
        return outShort;
    }

    @Override
    protected OutSpectrum getOutput2()
    {
        return outLong;
    }

    /**
     * Runs before each block. A change in channel count, bin count, block duration, threshold,
     * stereo mode or smoothing rebuilds the engines, bit sets, ages and decay envelopes from
     * scratch, so any of these restarts the analysis history.
     */
    @Override
    public void setup()
    {
        SpectrumData audio = inAudio.peek();
        boolean durationChanged = audio.getRealDuration() != blockDuration;
        blockDuration = audio.getRealDuration();
        if (engines == null || nbChannels != audio.nbChannels || nbBins != audio.nbBins || inThreshold.isModified()
                || inStereoMode.isModified() || inSmoothing.isModified() || durationChanged) {
            double threshold = inThreshold.read();
            // Example: a 0.100 s threshold with 0.025 s blocks gives 0.1 / 0.025 + 0.5 = 4.5,
            // truncated to 4 blocks; a threshold shorter than half a block clamps to 1.
            int length = (int) (threshold / audio.getRealDuration() + .5);
            if (length < 1) {
                length = 1;
            }
            // Same rounding for smoothing: 0.030 s over 0.025 s blocks gives 1.7, truncated to 1
            // block.
            int avgLength = (int) (inSmoothing.read() / audio.getRealDuration() + .5);
            if (avgLength < 1) {
                avgLength = 1;
            }
            Log.debug("Buffer length: {0}, Smoothing length: {1}", length, avgLength);
            nbBins = audio.nbBins;
            nbChannels = audio.nbChannels;
            this.stereoMode = inStereoMode.read();
            if (this.stereoMode == StereoMode.Independent) {
                this.engines = new BeatExtractEngine[audio.nbChannels];
                for (int i = 0; i < this.engines.length; i++) {
                    this.engines[i] = new BeatExtractEngine(this.nbBins, length, avgLength);
                }
                this.beatSet = new BitSet[audio.nbChannels];
                for (int i = 0; i < this.beatSet.length; i++) {
                    this.beatSet[i] = new BitSet(this.nbBins);
                }
                this.ages = new int[audio.nbChannels][this.nbBins];
                this.decayLevels = new float[audio.nbChannels][this.nbBins];
                this.source = null;
            }
            else {
                this.engines = new BeatExtractEngine[1];
                this.engines[0] = new BeatExtractEngine(nbBins, length, avgLength);
                this.beatSet = new BitSet[1];
                this.beatSet[0] = new BitSet(this.nbBins);
                this.ages = new int[1][this.nbBins];
                this.decayLevels = new float[1][this.nbBins];
                // Receives the channel sum that process fills on channel 0.
                this.source = Cmplx.newArray(nbBins);
            }
        }
        // Example: speed 4 and 0.025 s blocks give 2^4 * 0.025 = 0.4, so the envelope loses 0.4 dB
        // per block.
        if (inDecaySpeed.isModified() || durationChanged) {
            decayFactor = Math.pow(2.0, inDecaySpeed.read());
            decayFactor *= audio.getRealDuration();
            decayFactor = AudioMath.dbToLevel(-decayFactor);
        }
        if (inFloor.isModified()) {
            // the floor is compared against linear levels, so convert from dB
            floor = (float) AudioMath.dbToLevel(inFloor.read());
        }
    }

    /**
     * Called once per channel with the block's input and the two outputs to fill. The threshold,
     * min-span and spreading passes must run in that order, because each later pass reshapes the
     * bits the earlier one set.
     */
    @Override
    public void process(int chan, Cmplx[] input, Cmplx[] shortx, Cmplx[] longx)
    {
        double factor = AudioMath.dbToLevel(inSensivity.read());
        boolean isDecayEnabled = inDecayEnabled.read();
        boolean isTracking = inFreqTrack.read();

        if (this.stereoMode == StereoMode.Independent) {

            BeatExtractEngine engine = engines[chan];
            BitSet beats = beatSet[chan];

            engine.push(input);
            int maxAge = engine.getLength();
            applyThresholds(input, beats, factor, isDecayEnabled, isTracking, engine, chan, maxAge);
            applyMinSpan(beats);
            applySpreading(beats);
            extract(input, shortx, longx, beats);
        }
        else {
            // the summed channels are analysed once and the result is shared by all channels
            if (chan == 0) {
                SpectrumData audio = inAudio.peek();
                audio.fillSum(source);
                BeatExtractEngine engine = engines[0];
                BitSet beats = beatSet[0];

                engine.push(source);
                int maxAge = engine.getLength();
                // chan is 0 here, so ages and decay levels use the single shared row.
                applyThresholds(source, beats, factor, isDecayEnabled, isTracking, engine, chan, maxAge);
                applyMinSpan(beats);
                applySpreading(beats);
            }
            extract(input, shortx, longx, beatSet[0]);
        }
    }

    /**
     * A bin's bit stays set while its age is at most maxAge. Example with maxAge 4: a bin that
     * crosses its threshold once is short for that block and for the next four below-threshold
     * blocks (ages 1 to 4), then long from the fifth (age 5). Ages start at 0, so after a rebuild
     * every bin begins as short.
     */
    private void applyThresholds(Cmplx[] input, BitSet beats, double factor, boolean isDecayEnabled, boolean isTracking, BeatExtractEngine engine, int chan, int maxAge)
    {
        for (int i = 0; i < input.length; i++) {
            float level = input[i].magApprox();
            if (isDecayEnabled) {
                // With decay on, the compared level is the larger of the current level and the
                // decayed previous peak, which keeps a bin above threshold for longer after a
                // peak.
                level = decayLevel(chan, i, level, (float) decayFactor);
            }
            // The reference is the lowest running average over the engine's window, raised to the
            // floor and then multiplied by the sensitivity factor.
            float threshold = engine.getMinAvgLevel(i);
            if (threshold < floor) {
                threshold = floor;
            }
            threshold *= (float) factor;
            // Tracking takes the highest scaled reference among the bin and its two neighbours, so
            // a bin must also clear its neighbours' references. The neighbour references are not
            // raised to the floor.
            if (isTracking) {
                if (i > 0) {
                    float thresholdPrev = engine.getMinAvgLevel(i - 1) * (float) factor;
                    if (thresholdPrev > threshold) {
                        threshold = thresholdPrev;
                    }
                }
                if (i < input.length - 1) {
                    float thresholdNext = engine.getMinAvgLevel(i + 1) * (float) factor;
                    if (thresholdNext > threshold) {
                        threshold = thresholdNext;
                    }
                }
            }
            if (level < threshold) {
                incAge(chan, i);
            }
            else {
                resetAge(chan, i);
            }
            int age = getAge(chan, i);
            if (age > maxAge) {
                beats.clear(i);
            }
            else {
                beats.set(i);
            }
        }
    }

    /**
     * Clears every run of adjacent short bins narrower than minSpan. The loop runs one step past
     * the last bin, treated as not short, so a run reaching the top bin is still closed and
     * checked. Example with minSpan 3: bits at 5 and 6 with 7 clear give a span of 2, so both bits
     * are cleared.
     */
    private void applyMinSpan(BitSet beats)
    {
        int minSpan = inMinSpan.read();
        if (minSpan > 1) {
            int start = -1;
            for (int i = 0; i <= nbBins; i++) {
                boolean isShort = i < nbBins && beats.get(i);
                if (isShort) {
                    if (start < 0) {
                        start = i;
                    }
                }
                else {
                    if (start >= 0) {
                        int span = i - start;
                        if (span < minSpan) {
                            for (int j = start; j < i; j++) {
                                beats.clear(j);
                            }
                        }
                        start = -1;
                    }
                }
            }
        }
    }

    /**
     * Widens each short run by spread bins on both sides. The upward pass marks up to spread bins
     * after each set bin, and the downward pass does the same below it. Example with spread 2 and
     * only bin 5 set: the upward pass sets 6 and 7; the downward pass refills its count at 7, 6
     * and 5, then sets 4 and 3.
     */
    private void applySpreading(BitSet beats)
    {
        int spread = inSpread.read();
        if (spread > 0) {
            int count = 0;
            for (int i = 0; i < nbBins; i++) {
                count = spread(beats, i, spread, count);
            }
            for (int i = nbBins - 1; i >= 0; i--) {
                count = spread(beats, i, spread, count);
            }
        }
    }

    /**
     * Sets an unset bin while count remains; any already-set bin refills count to spread. The
     * remaining count is returned for the next bin.
     */
    private int spread(BitSet beats, int i, int spread, int count)
    {
        if (!beats.get(i)) {
            if (count > 0) {
                beats.set(i);
                count--;
            }
        }
        else {
            count = spread;
        }
        return count;
    }

    /**
     * Routes each bin wholly to one output and clears the same bin in the other, so each output
     * holds only its own bins.
     */
    private void extract(Cmplx[] input, Cmplx[] shortx, Cmplx[] longx, BitSet beats)
    {
        assert input.length == nbBins && shortx.length == nbBins && longx.length == nbBins;
        for (int i = 0; i < nbBins; i++) {
            if (beats.get(i)) {
                shortx[i].set(input[i]);
                longx[i].clear();
            }
            else {
                longx[i].set(input[i]);
                shortx[i].clear();
            }
        }
    }

    private int getAge(int chan, int binNum)
    {
        return ages[chan][binNum];
    }

    /**
     * Returns the age before the increment; the call in applyThresholds ignores it.
     */
    private int incAge(int chan, int binNum)
    {
        return ages[chan][binNum]++;
    }

    private void resetAge(int chan, int binNum)
    {
        ages[chan][binNum] = 0;
    }

    /**
     * Multiplies the stored envelope by decaySpeed, raises it to the current level if that is
     * higher, and returns it. The stored value persists per channel and bin across blocks.
     */
    private float decayLevel(int chan, int binNum, float level, float decaySpeed)
    {
        decayLevels[chan][binNum] *= decaySpeed;
        if (level > decayLevels[chan][binNum]) {
            decayLevels[chan][binNum] = level;
        }
        return decayLevels[chan][binNum];
    }
}
