/*
 * Applies ten gains, set in dB, to consecutive frequency bands of a mono spectrum. Band edges are
 * fixed in Hz and converted to bin indices with the configured sample rate. Each bin in a band is
 * multiplied by that band's linear gain, which changes levels without altering phases.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.filter;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.AudioMath;
import org.welrano.decklight.bouncelets.audio.base.AudioMonoSpectrumBouncelet;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;

/**
 * 10 bands spectrum equalizer (linear phase)<br>
 *
 * band[0-9] : EQ gain (dB)
 */
public class Equalizer2 extends AudioMonoSpectrumBouncelet {

    /**
     * Upper edges of bands 0 to 8 in Hz, each about double the previous. Band 9 has no entry
     * because it always runs to the last bin.
     */
    private static final double[] frequencies = new double[] { 43, 86, 172, 345, 689, 1378, 2756, 5512, 11025 };

    /** Input audio spectrum */
    public InSpectrum inSpectrum = new InSpectrum("in", "Input audio spectrum");

    /** [0-43 Hz] */
    public InDouble inBand0 = new InDouble("band0", "[0-43 Hz]", 0d, -100d, 20d);

    /** [43-86 Hz] */
    public InDouble inBand1 = new InDouble("band1", "[43-86 Hz]", 0d, -100d, 20d);

    /** [86-172 Hz] */
    public InDouble inBand2 = new InDouble("band2", "[86-172 Hz]", 0d, -100d, 20d);

    /** [172-345 Hz] */
    public InDouble inBand3 = new InDouble("band3", "[172-345 Hz]", 0d, -100d, 20d);

    /** [345-689 Hz] */
    public InDouble inBand4 = new InDouble("band4", "[345-689 Hz]", 0d, -100d, 20d);

    /** [689-1378 Hz] */
    public InDouble inBand5 = new InDouble("band5", "[689-1378 Hz]", 0d, -100d, 20d);

    /** [1378-2756 Hz] */
    public InDouble inBand6 = new InDouble("band6", "[1378-2756 Hz]", 0d, -100d, 20d);

    /** [2756-5512 Hz] */
    public InDouble inBand7 = new InDouble("band7", "[2756-5512 Hz]", 0d, -100d, 20d);

    /** [5512-11025 Hz] */
    public InDouble inBand8 = new InDouble("band8", "[5512-11025 Hz]", 0d, -100d, 20d);

    /** [11025-22050 Hz] */
    public InDouble inBand9 = new InDouble("band9", "[11025-22050 Hz]", 0d, -100d, 20d);

    /** Output audio spectrum */
    public OutSpectrum outSpectrum = new OutSpectrum("out", "Output audio spectrum");

    /**
     * Band inputs in order, so band i reads its gain from inBands[i] and its upper edge from
     * frequencies[i].
     */
    private InDouble[] inBands = new InDouble[] { inBand0, inBand1, inBand2, inBand3, inBand4, inBand5, inBand6,
        inBand7, inBand8, inBand9 };

    public Equalizer2() {
        super("audio.effect.spectrum.filter.equalizer2", "10 bands spectrum equalizer (linear phase)", true);
        super.setSkillType(SkillType.ADVANCED);
        for (InDouble inBand : inBands) {
            inBand.setSkillType(SkillType.SIMPLIFIED);
            inBand.setScaleType(ScaleType.CUBEROOT);
        }
    }

    @Override
    public void process(Cmplx[] input, Cmplx[] output) {
        // Hz per bin. For example, 44100 Hz with 1025 bins gives 44100 / 2048 ≈ 21.5, so 43 Hz
        // ends band 0 at bin 2 (43 / 21.5 + 0.5 ≈ 2.5, truncated).
        double binSpace = (double) AudioConfig.getSampleRate() / ((input.length - 1) * 2);
        int startBin = 0;
        int stopBin = 0;

        for (int i = 0; i < 10; i++) {
            // Each band starts where the previous one stopped, so bands are contiguous and do not
            // overlap. When two edges round to the same bin, a band is empty and its loop does not
            // run.
            startBin = stopBin;
            if (i == 9) {
                stopBin = input.length;
            } else {
                // Edges round to the nearest bin: with 1025 bins at 44100 Hz, 11025 Hz gives 512 +
                // 0.5, truncated to 512, so band 9 covers bins 512 to 1024.
                stopBin = (int) (frequencies[i] / binSpace + 0.5);
            }

            // A setting of 0 dB gives a gain of 1 and leaves the band unchanged.
            float gain = (float) AudioMath.dbToLevel(inBands[i].read());
            for (int b = startBin; b < stopBin; b++) {
                output[b].set(input[b].re * gain, input[b].im * gain);
            }
        }
    }

}
