/*
 * Remaps each frequency the vocoder hands in by scaling, in log space, its distance from the
 * center of the octave that contains it, where octaves are laid around a center note; ratio 1
 * leaves pitch alone, 0 pulls every component to its octave center and -1 mirrors it about that
 * center. setup runs the base setup first, then reads each input only when it is modified,
 * otherwise keeping the last value.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch;

import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;

public class NoteScale extends PhaseLockedVocoder {

    private static final double SQRT2 = Math.sqrt(2);

    public InDouble inCenterFreq = new InDouble(
    // code name
            "center",
            // human name
            "Center note's frequency",
            // default
            440,
            // min
            330,
            // max
            660);

    public InDouble inRatio = new InDouble(
    // code name
            "ratio",
            // human name
            "Scale ratio",
            // default
            -1,
            // min
            -2,
            // max
            2);

    private double center;
    private double ratio;

    public NoteScale() {
        super("audio.effect.spectrum.pitch.note-scale", "TODO");

        inCenterFreq.setSkillType(SkillType.SIMPLIFIED);
        inRatio.setSkillType(SkillType.SIMPLIFIED);

        inCenterFreq.setScaleType(ScaleType.LOG2);
    }

    @Override
    protected void setup() {
        super.setup();
        if (inRatio.isModified()) {
            this.ratio = inRatio.read().doubleValue();
        }
        if (inCenterFreq.isModified()) {
            // center is stored as hzToBin's result and compared directly with freq in
            // getModifiedFreq.
            this.center = hzToBin(inCenterFreq.read().doubleValue());
        }
    }

    @Override
    protected double getModifiedFreq(int resultNum, double freq) {
        // Values below 0.5 pass through unchanged; for zero the halving loop below would keep
        // going until lower underflowed.
        if (freq < 0.5) {
            return freq;
        }

        // find the octave around the center that contains freq
        double lower = center / SQRT2;
        // Octaves are [center/√2, center·√2] moved by powers of two: with center 100 and freq 300
        // the loops give 282.8 .. 565.7, whose log midpoint is 400.
        double upper = center * SQRT2;
        while (lower > freq) {
            lower /= 2;
            upper /= 2;
        }
        while (upper < freq) {
            lower *= 2;
            upper *= 2;
        }
        // scale the distance to the octave's center in log space
        double logFreq = Math.log(freq);
        double logCenter = (Math.log(lower) + Math.log(upper)) / 2;
        double diff = logFreq - logCenter;
        // With ratio -1, freq 300 gives 400·400/300 = 533.3, still inside the same octave.
        double logResult = logCenter + diff * ratio;
        return Math.exp(logResult);
    }

}
