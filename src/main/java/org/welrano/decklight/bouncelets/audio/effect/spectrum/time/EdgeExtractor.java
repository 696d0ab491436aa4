/*
 * Detects, per frequency bin, frames whose magnitude rises well above a tracked minimum average,
 * and splits each bin's complex value into an attack part and a remainder. An analyse call must
 * run once per frame before that frame's process calls. It marks attacked bins, cleans them with
 * minimum-span and spreading rules, and lowers a per-bin common attack level, which climbs back by
 * attackSpeed each frame after a delay. Each process call routes the fraction of a bin's magnitude
 * above that attack level to shortx and the rest to longx. Mixed mode tracks the summed channels
 * with one BeatExtractEngine; split mode tracks each channel with its own engine.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.time;

import java.util.Arrays;
import java.util.BitSet;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.bouncelets.audio.base.AudioMath;

@SuppressWarnings("boxing")
public class EdgeExtractor {

    /**
     * Upper bound for attack levels, also the start level of bins without an attack; those start
     * levels are never read, since only attacked bins are used.
     */
    private static final float CEIL_LEVEL = 10.0f;

    /**
     * Reference levels at or below this count as silent: such bins get no short part and give no
     * channel ratio.
     */
    private static final float FLOOR_LEVEL = (float) AudioMath.dbToLevel(-120.0);
    
    /**
     * Largest gap (20 dB) allowed between a channel and its monitor for a monitored attack.
     */
    private static final float MAX_SKEW = (float) AudioMath.dbToLevel(20.0);

    // Config
    private final int nbChans;
    private final int nbBins;
    private final float sensitivity;
    private final int attackDelay;
    private final double attackSpeed;
    private final int minSpan;
    private final int spread;
    private final boolean hard;
    private final float maxJump;

    // Vars
    private final float floorLevel;
    /**
     * Per-channel magnitudes of the current frame; allocated only in split mode.
     */
    private final float[][] levels;
    /**
     * Reference magnitudes for split: those of the summed channels in mixed mode, the per-channel
     * mean in split mode.
     */
    private final float[] commonLevels;

    /**
     * Complex sum of all channels of the frame; exists only in mixed mode.
     */
    private final Cmplx[] source;

    private final BeatExtractEngine[] engines;

    /**
     * Bins detected as attacks in the current frame, combined over all channels; cleared at the
     * start of each analyse call.
     */
    private final BitSet attacks;
    /**
     * Per channel and bin, the fraction of the magnitude routed to the short output; written by
     * split and read by extract.
     */
    private final float[][] edgeRatio;

    private final float[][] startLevels;
    /**
     * Frames left before a bin's common attack level may rise again, and that level itself; both
     * persist across frames.
     */
    private final int[] commonAttackTimes;
    private final float[] commonAttackLevels;
    

    public EdgeExtractor(int nbChans, int nbBins, int minimizerLength, int averagerLength, double sensitivity,
            int attackDelay, double attackSpeed, int minSpan, int spread, boolean hard, boolean splitMode, float maxJump) {

        this.nbChans = nbChans;
        this.nbBins = nbBins;
        this.sensitivity = (float) AudioMath.dbToLevel(sensitivity);
        this.attackDelay = attackDelay;
        this.attackSpeed = AudioMath.dbToLevel(attackSpeed);
        this.minSpan = minSpan;
        this.spread = spread;
        this.hard = hard;
        this.maxJump = maxJump;
        // Scaled by sensitivity like every threshold, so the floor matches a minimum level of -100
        // dB.
        this.floorLevel = (float) AudioMath.dbToLevel(-100.0) * this.sensitivity;

        if (splitMode) {
            levels = new float[nbChans][nbBins];
            source = null;
        } else {
            levels = null;
            source = Cmplx.newArray(nbBins);
        }

        commonLevels = new float[nbBins];

        // Split mode keeps one detection history per channel; mixed mode keeps one for the sum.
        int nbEngines = splitMode ? nbChans : 1;

        engines = new BeatExtractEngine[nbEngines];
        for (int i = 0; i < nbEngines; i++) {
            engines[i] = new BeatExtractEngine(nbBins, minimizerLength, averagerLength);
        }

        attacks = new BitSet(nbBins);
        edgeRatio = new float[nbChans][nbBins];

        startLevels = new float[nbEngines][nbBins];
        for (int c = 0; c < nbEngines; c++) {
            Arrays.fill(startLevels[c], (float) AudioMath.dbToLevel(-100.0));
        }

        commonAttackTimes = new int[nbBins];
        commonAttackLevels = new float[nbBins];
        // Starting at -100 dB, the attack levels are low at first, so early audible frames go
        // mostly to the short output until updateAttacks has raised them.
        Arrays.fill(commonAttackLevels, (float) AudioMath.dbToLevel(-100.0));
    }

    public int getNbChans() {
        return nbChans;
    }

    public int getNbBins() {
        return nbBins;
    }

    public void analyzeMixed(Cmplx[][] channels) {
        if (channels.length != nbChans) {
            throw new IllegalArgumentException("Illegal number of channels");
        }

        // Cleared first because each analyse call rebuilds the attack set from scratch.
        attacks.clear();

        fillSum(channels);

        computeLevels(source, commonLevels);
        analyzeAttacks(engines[0], commonLevels);

        // Ageing runs before this frame's attacks are stored, so a fresh attack keeps its level
        // and its full delay for this frame.
        updateAttacks(attackSpeed);

        applyMinSpan();
        applySpread();

        fillStartLevels(startLevels[0], engines[0], hard);
        processAttacksMixed();

        // Pushed last, so this frame reaches the history only after its thresholds were read.
        engines[0].push(source);
    }

    public void analyseSplitted(Cmplx[][] channels) {
        if (channels.length != nbChans) {
            throw new IllegalArgumentException("Illegal number of channels");
        }

        attacks.clear();

        // All channels write the same BitSet, so a bin attacked in any channel ends up set.
        for (int c = 0; c < nbChans; c++) {
            if (channels[c].length != nbBins) {
                throw new IllegalArgumentException("Illegal number of bins for channel " + c);
            }

            computeLevels(channels[c], levels[c]);
            analyzeAttacks(engines[c], levels[c]);
        }

        updateAttacks(attackSpeed);
        // commonLevels is refreshed here, after the channel loop, as the mean of the channel
        // levels.
        computeCommonlevels();
        
        applyMinSpan();
        applySpread();

        for (int c = 0; c < nbChans; c++) {
            fillStartLevels(startLevels[c], engines[c], hard);
        }

        processAttacksSplitted();
    }

    /**
     * Like analyseSplitted, but a bin counts as an attack only if the channel is also within
     * MAX_SKEW of the matching monitor channel; monitor magnitudes borrow commonLevels until
     * computeCommonlevels overwrites it.
     */
    public void analyseMonitored(Cmplx[][] channels, Cmplx[][] monitor) {
        if (channels.length != nbChans) {
            throw new IllegalArgumentException("Illegal number of channels");
        }

        attacks.clear();

        for (int c = 0; c < nbChans; c++) {
            if (channels[c].length != nbBins) {
                throw new IllegalArgumentException("Illegal number of bins for channel " + c);
            }

            computeLevels(monitor[c], commonLevels);
            computeLevels(channels[c], levels[c]);
            analyzeAttacksMonitored(engines[c], levels[c], commonLevels);
        }

        updateAttacks(attackSpeed);
        computeCommonlevels();
        
        applyMinSpan();
        applySpread();

        for (int c = 0; c < nbChans; c++) {
            fillStartLevels(startLevels[c], engines[c], hard);
        }

        processAttacksSplitted();
    }

    /**
     * This channel's frame enters its history here rather than in the analyse call, which must
     * therefore run first for the frame.
     */
    public void processSplitted(Cmplx[] input, int chan, Cmplx[] shortx, Cmplx[] longx) {
        engines[chan].push(input);
        split(input, levels[chan], edgeRatio[chan]);
        extract(input, chan, shortx, longx);
    }

    /**
     * No push here, since analyzeMixed already pushed the summed frame.
     */
    public void processMixed(Cmplx[] input, int chan, Cmplx[] shortx, Cmplx[] longx) {
        split(input, commonLevels, edgeRatio[chan]);
        extract(input, chan, shortx, longx);
    }

    // IMPL

    private void extract(Cmplx[] input, int chan, Cmplx[] shortx, Cmplx[] longx) {
        float[] eRatio = edgeRatio[chan];
        for (int i = 0; i < nbBins; i++) {
            float edge = eRatio[i];
            // edge plus rest is 1, so shortx and longx add up to the input, bin by bin.
            float rest = 1f - edge;
            Cmplx data = input[i];
            shortx[i].set(data.re * edge, data.im * edge);
            longx[i].set(data.re * rest, data.im * rest);
        }
    }

    private void computeLevels(Cmplx[] input, float[] levels) {
        for (int i = 0; i < nbBins; i++) {
            levels[i] = input[i].magApprox();
        }
    }

    /**
     * Copies the first channel and adds the others in place.
     */
    private void fillSum(Cmplx[][] input) {
        Cmplx[] data0 = input[0];
        for (int i = 0; i < nbBins; i++) {
            source[i].set(data0[i]);
        }

        for (int chan = 1; chan < input.length; chan++) {
            Cmplx[] datac = input[chan];
            for (int i = 0; i < nbBins; i++) {
                source[i].add(datac[i]);
            }
        }
    }

    private void analyzeAttacks(BeatExtractEngine engine, float[] levels) {

        for (int i = 0; i < nbBins; i++) {
            float threshold = getThreshold(engine, levels[i], i);
            if (levels[i] > threshold) {
                attacks.set(i);
            }
        }
    }

    private void analyzeAttacksMonitored(BeatExtractEngine engine, float[] levels, float[] monitorLevels) {

        for (int i = 0; i < nbBins; i++) {
            float threshold = getThreshold(engine, levels[i], i);
            // The second test drops a bin when the monitor is louder than the channel by more than
            // the skew factor.
            if (levels[i] > threshold && levels[i] * MAX_SKEW > monitorLevels[i]) {
                attacks.set(i);
            }
        }

    }

    /**
     * Threshold of bin i: the minimum average level times sensitivity, raised to the larger of the
     * neighbour thresholds and to floorLevel, so a bin must also clear the thresholds of bins i-1
     * and i+1.
     */
    private float getThreshold(BeatExtractEngine engine, float level, int i) {

        float minAvgLevel = engine.getMinAvgLevel(i);

        // A level above maxJump times the minimum asks the engine to raise the bin by the excess;
        // e.g. minimum 0.01, factor 100 and level 3 give a raise of 2. This bin's threshold still
        // uses the minimum read before the raise.
        if (minAvgLevel * maxJump < level) {
            float raise = level - minAvgLevel * maxJump;
            engine.raiseBy(i, raise);
        }

        float threshold = minAvgLevel * sensitivity;

        if (i > 0) {
            float thresholdPrev = engine.getMinAvgLevel(i - 1) * sensitivity;
            if (thresholdPrev > threshold) {
                threshold = thresholdPrev;
            }
        }

        if (i < nbBins - 1) {
            float thresholdNext = engine.getMinAvgLevel(i + 1) * sensitivity;
            if (thresholdNext > threshold) {
                threshold = thresholdNext;
            }
        }

        if (threshold < floorLevel) {
            threshold = floorLevel;
        }

        return threshold;
    }

    private void updateAttacks(double attackSpeed) {
        // Update common attack levels
        for (int i = 0; i < nbBins; i++) {
            // During the delay the attack level stays put; afterwards it is multiplied by
            // attackSpeed each frame, a factor of 1 for 0 dB, up to CEIL_LEVEL.
            if (commonAttackTimes[i] > 0) {
                commonAttackTimes[i]--;
            } else {
                commonAttackLevels[i] *= attackSpeed;
                if (commonAttackLevels[i] > CEIL_LEVEL) {
                    commonAttackLevels[i] = CEIL_LEVEL;
                }
            }
        }
    }
    
    private void computeCommonlevels() {
        // Compute common levels
        float correction = 1.0f / nbChans;
        for (int i = 0; i < nbBins; i++) {
            commonLevels[i] = levels[0][i] * correction;
        }
        for (int chan = 1; chan < nbChans; chan++) {
            for (int i = 0; i < nbBins; i++) {
                commonLevels[i] += levels[chan][i] * correction;
            }
        }
    }

    private void applyMinSpan() {
        // Apply min span
        if (minSpan > 1) {
            // Clears runs of attacked bins narrower than minSpan. A run at bin 0 is measured from
            // a virtual start of -(minSpan+1)/2: with minSpan 10 that is -5, so bins 0-4, closed
            // at i=5, give span 10 and stay, while an inner run 3-7 gives 5 and is cleared. A run
            // reaching the last bin is never closed, so it stays.
            int start = -1;
            for (int i = 0; i < nbBins; i++) {
                boolean isShort = attacks.get(i);
                if (isShort) {
                    if (start < 0) {
                        start = i;
                    }
                } else {
                    if (start >= 0) {
                        int s = start;
                        if (s == 0) {
                            s = -(minSpan + 1) / 2;
                        }
                        int span = i - s;
                        if (span < minSpan) {
                            attacks.clear(start, i);
                        }
                        start = -1;
                    }
                }
            }
        }
    }

    private void applySpread() {
        // Expand
        if (spread > 0) {
            // Widens every run by spread bins on each side: the forward pass extends to the right,
            // the backward pass to the left; e.g. spread 3 and a single attack at bin 10 give bins
            // 7-13.
            int count = 0;
            for (int i = 0; i < nbBins; i++) {
                if (attacks.get(i)) {
                    count = spread;
                } else if (count > 0) {
                    attacks.set(i);
                    count--;
                }
            }
            for (int i = nbBins - 1; i >= 0; i--) {
                if (attacks.get(i)) {
                    count = spread;
                } else if (count > 0) {
                    attacks.set(i);
                    count--;
                }
            }
        }
    }

    private void fillStartLevels(float[] startLevels, BeatExtractEngine engine, boolean hard) {
        Arrays.fill(startLevels, CEIL_LEVEL);
        if (hard) {
            float sumLevel = 0f;
            int startBin = -1;
            // Runs to nbBins inclusive so that a run ending at the last bin is still written. Each
            // run gets the mean minimum level of its bins; e.g. bins 4-6 at 1, 2 and 3 all start
            // at 2.
            for (int i = 0; i <= nbBins; i++) {
                if (i < nbBins && attacks.get(i)) {
                    if (startBin < 0) {
                        startBin = i;
                        sumLevel = 0f;
                    }
                    float level = engine.getMinAvgLevel(i);
                    sumLevel += level;
                } else {
                    if (startBin >= 0) {
                        for (int j = startBin; j < i; j++) {
                            startLevels[j] = sumLevel / (i - startBin);
                        }
                        startBin = -1;
                    }
                }
            }
        } else {
            for (int i = 0; i < nbBins; i++) {
                if (attacks.get(i)) {
                    // Without hard, each attacked bin starts from its own minimum average level.
                    startLevels[i] = engine.getMinAvgLevel(i);
                }
            }
        }
    }

    private void processAttacksMixed() {
        // Save start levels
        for (int i = 0; i < nbBins; i++) {
            if (attacks.get(i)) {
                float newLevel = startLevels[0][i];
                // The level is only ever lowered, so a new attack during recovery cannot raise it;
                // the delay restarts on every attacked frame.
                if (newLevel < commonAttackLevels[i])
                    commonAttackLevels[i] = newLevel;
                commonAttackTimes[i] = attackDelay;
            }
        }
    }

    private void processAttacksSplitted() {
        for (int i = 0; i < nbBins; i++) {
            if (attacks.get(i)) {
                // Compute ratio
                float minRatio = 1f;
                for (int chan = 0; chan < nbChans; chan++) {
                    float startLevel = startLevels[chan][i];
                    if (levels[chan][i] > FLOOR_LEVEL) {
                        float ratio = startLevel / levels[chan][i];
                        if (ratio < minRatio) {
                            minRatio = ratio;
                        }
                    }
                }
                // Attack the common levels
                float newLevel = commonLevels[i] * minRatio;
                if (newLevel < commonAttackLevels[i])
                    commonAttackLevels[i] = newLevel;
                commonAttackTimes[i] = attackDelay;
            }
        }
    }

    private void split(Cmplx[] input, float[] levels, float[] edgeRatio) {
        for (int i = 0; i < nbBins; i++) {
            if (commonLevels[i] > FLOOR_LEVEL) {
                // Scales the common attack level to this channel's reference, so in mixed mode,
                // where levels is commonLevels, attackLevel equals commonAttackLevels. The edge is
                // the share of magnitude above it; e.g. a magnitude of 4 over an attack level of 1
                // gives 0.75.
                float ratio = commonAttackLevels[i] / commonLevels[i];
                float attackLevel = levels[i] * ratio;
                float level = input[i].magApprox();
                if (level > attackLevel) {
                    edgeRatio[i] = (level - attackLevel) / level;
                } else {
                    edgeRatio[i] = 0f;
                }
            } else {
                edgeRatio[i] = 0f;
            }
        }
    }
}
