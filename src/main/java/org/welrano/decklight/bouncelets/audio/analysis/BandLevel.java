/*
 * Reports the level of one frequency band: the square root of the summed squared values of the
 * bins between the lower and upper bounds, taken from channel 0. setup caches the bin range and
 * recomputes it only when the bin count or a bound changes. process reuses those indices on every
 * cycle, so setup must run first.
 */
package org.welrano.decklight.bouncelets.audio.analysis;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.FrequenciesData;
import org.welrano.decklight.bouncelets.audio.ports.InFrequencies;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;
import org.welrano.decklight.ports.OutDouble;

public class BandLevel extends Bouncelet {

    // Input and outputs
    public InFrequencies inAudio = new InFrequencies("in", "Input audio frequencies");
    public InDouble inLower = new InDouble("lower", "Band lower bound [Hz]", 20.0, 1.0, AudioConfig.MAX_FREQUENCY);
    public InDouble inUpper = new InDouble("upper", "Band upper bound [Hz]", 150.0, 1.0, AudioConfig.MAX_FREQUENCY);
    public OutDouble outLevel = new OutDouble("level", "Band level");
    // State
    private int nbBins;
    private int lowerIndex;
    private int upperIndex;

    public BandLevel() {
        super("audio.analysis.bandlevel", "Frequency band level");
        super.setSkillType(SkillType.ADVANCED);
        inLower.setScaleType(ScaleType.LOG2);
        inUpper.setScaleType(ScaleType.LOG2);
        inLower.setSkillType(SkillType.SIMPLIFIED);
        inUpper.setSkillType(SkillType.SIMPLIFIED);
    }

    @Override
    public void cycle() {
        setup();
        process();
    }

    private void setup() {
        FrequenciesData audio = inAudio.peek();
        if (audio.nbBins != nbBins
                || inLower.isModified()
                || inUpper.isModified()) {
            nbBins = audio.nbBins;
            float binSpace = (float) AudioConfig.getSampleRate() / audio.getNbFrames(); // [Hz]
            lowerIndex = (int) (inLower.peek() / binSpace);
            // upperIndex is exclusive, and the +1 includes the bin holding the upper bound. At
            // 44100 Hz with 1024 frames a bin is about 43.07 Hz, so 20 Hz maps to 0 and 150 Hz to
            // (int)4.48 = 4, which sums bins 0 to 3.
            upperIndex = (int) (inUpper.peek() / binSpace + 1);
            // The XOR steps swap the two ints without a temporary, so bounds entered in reverse
            // order still give a forward range.
            if (upperIndex < lowerIndex) {
                // swap
                upperIndex ^= lowerIndex;
                lowerIndex ^= upperIndex;
                upperIndex ^= lowerIndex;
            }
            /* Limit */
            if (lowerIndex < 0) lowerIndex = 0;
            else if (lowerIndex >= nbBins) lowerIndex = nbBins - 1;
            // The clamps keep the loop inside the data array, with lowerIndex at most nbBins-1 and
            // upperIndex at most nbBins. If lowerIndex still ends at or above upperIndex, the loop
            // runs zero times and the level is 0.
            if (upperIndex > nbBins) upperIndex = nbBins;
            else if (upperIndex < 0) upperIndex = 0;
        }
    }

    private void process() {
        FrequenciesData audio = inAudio.peek();
        double result = 0.0;
        float[] data = audio.data[0];
        for (int i = lowerIndex; i < upperIndex; i++) {
            result += data[i] * data[i];
        }
        // The sum is not divided by the bin count, so a wider band gives a larger level for the
        // same spectrum.
        outLevel.write(Math.sqrt(result));
    }
}
