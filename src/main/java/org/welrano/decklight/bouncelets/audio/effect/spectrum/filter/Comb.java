/*
 * Zeroes a share of the frequency bins of a mono spectrum in a regular pattern and boosts the bins
 * it keeps.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.filter;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.bouncelets.audio.base.AudioMonoSpectrumBouncelet;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;
import org.welrano.decklight.ports.InInt;

public class Comb extends AudioMonoSpectrumBouncelet {

    private final static int NOMINAL_SIZE = 2048;

    /** Input audio spectrum */
    public InSpectrum inAudio = new InSpectrum("in", "Input audio spectrum");

    /** Amount of bins to remove */
    public InDouble inRatio = new InDouble("ratio", "Amount of bins to remove", 0.75, 0d, 1d);

    /** Phase */
    public InInt inPhase = new InInt("phase", "Phase", 0, 0, 1024);

    /** Output audio spectrum */
    public OutSpectrum outAudio = new OutSpectrum("out", "Output audio spectrum");

    public Comb() {
        super("audio.effect.spectrum.filter.comb", "Remove a percentage of frequency bins", false);
        super.setSkillType(SkillType.ADVANCED);
        inRatio.setSkillType(SkillType.SIMPLIFIED);
        inPhase.setSkillType(SkillType.ADVANCED);
    }

    @Override
    public void process(Cmplx[] input, Cmplx[] output) {
        double removeFactor = inRatio.read();
        // Gain for the kept bins: a ratio of 0.75 gives 1 / (1 - 1.25 / 2) ≈ 2.67, and the ratio
        // range 0 to 1 maps to about 1.33 to 4.
        double correction = 1 / (1 - (removeFactor + 0.5) / 2);
        int phase = inPhase.read();
        int fftSize = (input.length - 1) * 2;
        // Bins are decided in groups: 1025 bins mean an FFT size of 2048 and groups of one, while
        // 4097 bins mean 8192 and groups of four.
        final int packetSize = fftSize <= NOMINAL_SIZE ? 1 : fftSize / NOMINAL_SIZE;

        // Bin 0 is always copied unchanged.
        output[0].set(input[0]);
        float skipIt = 0;
        int pn = packetSize;
        boolean remove = true;
        for (int i = 1; i < output.length; i++) {
            // Rotates bins 1 to length - 1 by phase, so each is still visited once. A one-bin
            // spectrum skips the loop, so the modulo never divides by zero.
            int index = (i - 1 + phase) % (output.length - 1) + 1;
            if (--pn <= 0) {
                // Acts as an error accumulator: with a ratio of 0.75 the groups go keep, remove,
                // remove, remove, then repeat.
                skipIt += removeFactor;
                pn = packetSize;
                if (skipIt >= 1) {
                    skipIt -= 1;
                    remove = true;
                } else {
                    remove = false;
                }
            }
            if (remove) {
                output[index].set(0, 0);
            } else {
                output[index].set(input[index]);
                output[index].mul((float) correction);
            }
        }
    }

}
