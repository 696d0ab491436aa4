package org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch;

import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;

/*
 * Extends PhaseLockedVocoder: shifts the spectrum by up to eight ratios and
 * mixes the results, each with its own level.
 * 
 * TODO add a 'drywet' setting that can increase the amount of original signal
 * versus the pitch shift signals
 * 
 */
public class Harmonizer extends PhaseLockedVocoder {
    /**
     * Ratio ports span 0.25 to 4, which on the LOG2 scale set in the constructor is two octaves
     * down to two octaves up.
     */
    public InDouble inRatio1 = new InDouble(
    // code name
            "ratio1",
            // human name
            "1st pitch shift ratio",
            // default
            1,
            // min
            0.25,
            // max
            4);

    public InDouble inLevel1 = new InDouble(
    // code name
            "level1",
            // human name
            "1st mix level",
            // default
            0.6,
            // min
            0,
            // max
            1);

    public InDouble inRatio2 = new InDouble(
    // code name
            "ratio2",
            // human name
            "2nd pitch shift ratio",
            // default
            0.8,
            // min
            0.25,
            // max
            4);

    public InDouble inLevel2 = new InDouble(
    // code name
            "level2",
            // human name
            "2nd mix level",
            // default
            0.6,
            // min
            0,
            // max
            1);

    public InDouble inRatio3 = new InDouble(
    // code name
            "ratio3",
            // human name
            "3rd pitch shift ratio",
            // default
            1.25,
            // min
            0.25,
            // max
            4);

    public InDouble inLevel3 = new InDouble(
    // code name
            "level3",
            // human name
            "3rd mix level",
            // default
            0.6,
            // min
            0,
            // max
            1);

    public InDouble inRatio4 = new InDouble(
    // code name
            "ratio4",
            // human name
            "4th pitch shift ratio",
            // default
            1.0,
            // min
            0.25,
            // max
            4);

    /**
     * Voices 4 to 8 default to level 0, so only the first three voices are heard until their
     * levels are raised.
     */
    public InDouble inLevel4 = new InDouble(
    // code name
            "level4",
            // human name
            "4th mix level",
            // default
            0.0,
            // min
            0,
            // max
            1);

    public InDouble inRatio5 = new InDouble(
    // code name
            "ratio5",
            // human name
            "5th pitch shift ratio",
            // default
            1.0,
            // min
            0.25,
            // max
            4);

    public InDouble inLevel5 = new InDouble(
    // code name
            "level5",
            // human name
            "5th mix level",
            // default
            0.0,
            // min
            0,
            // max
            1);

    public InDouble inRatio6 = new InDouble(
    // code name
            "ratio6",
            // human name
            "6th pitch shift ratio",
            // default
            1.0,
            // min
            0.25,
            // max
            4);

    public InDouble inLevel6 = new InDouble(
    // code name
            "level6",
            // human name
            "6th mix level",
            // default
            0.0,
            // min
            0,
            // max
            1);

    public InDouble inRatio7 = new InDouble(
    // code name
            "ratio7",
            // human name
            "7th pitch shift ratio",
            // default
            1.0,
            // min
            0.25,
            // max
            4);

    public InDouble inLevel7 = new InDouble(
    // code name
            "level7",
            // human name
            "7th mix level",
            // default
            0.0,
            // min
            0,
            // max
            1);

    public InDouble inRatio8 = new InDouble(
    // code name
            "ratio8",
            // human name
            "8th pitch shift ratio",
            // default
            1.0,
            // min
            0.25,
            // max
            4);

    public InDouble inLevel8 = new InDouble(
    // code name
            "level8",
            // human name
            "8th mix level",
            // default
            0.0,
            // min
            0,
            // max
            1);

    /**
     * Field initializers run in textual order, so these arrays must stay below the eight port
     * fields or they would capture nulls. Index i of inRatios pairs with index i of inLevels; both
     * arrays must keep the same length.
     */
    private InDouble[] inRatios = new InDouble[] { inRatio1, inRatio2,
                                                  inRatio3, inRatio4,
                                                  inRatio5, inRatio6,
                                                  inRatio7, inRatio8,
                                                  };

    private InDouble[] inLevels = new InDouble[] { inLevel1, inLevel2,
                                                  inLevel3, inLevel4,
                                                  inLevel5, inLevel6,
                                                  inLevel7, inLevel8,
                                                  };
    /**
     * Cached copies of the port values, read by the per-result callbacks without touching the
     * ports.
     */
    private final double[] ratios;
    private final float[] levels;


    /**
     * Marks the effect ADVANCED while each individual ratio and level port is SIMPLIFIED.
     */
    public Harmonizer() {
        super("audio.effect.spectrum.pitch.harmonizer", "Pitch shift by several amounts and mix");

        super.setSkillType(SkillType.ADVANCED);
        this.ratios = new double[this.inRatios.length];
        this.levels = new float[this.inLevels.length];

        for (InDouble inRatio : this.inRatios) {
            inRatio.setSkillType(SkillType.SIMPLIFIED);
            inRatio.setScaleType(ScaleType.LOG2);
        }
        for (InDouble inLevel : this.inLevels) {
            inLevel.setSkillType(SkillType.SIMPLIFIED);
        }

    }

    @Override
    protected void setup() {
        // Copies only ports flagged as modified; unchanged slots keep their last read value. The
        // copy happens before super.setup() so the caches are current when the parent runs.
        for (int i = 0; i < this.inRatios.length; i++) {
            if (this.inRatios[i].isModified()) {
                this.ratios[i] = this.inRatios[i].read().doubleValue();
            }
            if (this.inLevels[i].isModified()) {
                this.levels[i] = (float) this.inLevels[i].read().doubleValue();
            }
        }
        super.setup();
    }

    @Override
    protected int getNumberOfResults() {
        // Always eight results, one per ratio/level pair; silent voices are still computed.
        return inRatios.length;
    }


    @Override
    protected double getModifiedFreq(int resultNum, double freq) {
        // Scales the frequency linearly, e.g. 100 with ratio 1.25 gives 125.
        return freq * this.ratios[resultNum];
    }


    @Override
    protected float getModifiedLevel(int resultNum, double freq) {
        // The level is constant per voice and ignores freq, so each voice is mixed flat across the
        // spectrum.
        return this.levels[resultNum];
    }

}
