/*
 * Synthesises a complex spectrum from per-bin magnitude values. Inner bins get a scrambled phase
 * and a per-cycle phase rotation, so successive frames differ. Setup reads the overlapping factor
 * and frequencies and rebuilds the phase roots when the factor changes. It also rebuilds the
 * rectangular windowing and randomizing roots when anything changed. Process fills each channel
 * and advances the phase counter, which persists across cycles.
 */
package org.welrano.decklight.bouncelets.audio.convert.format.advanced;

import org.welrano.common.dsp.UnityRoots;
import org.welrano.common.math.Cmplx;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.FrequenciesData;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.base.WindowFactory;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.bouncelets.audio.base.WindowType;
import org.welrano.decklight.bouncelets.audio.ports.InFrequencies;
import org.welrano.decklight.bouncelets.audio.ports.InPowerOf2;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bridge.SkillType;

public class FrequenciesToSpectrum extends Bouncelet
{
    public InFrequencies inFreqs = new InFrequencies("in", "Frequencies");
    public InPowerOf2 inOverlapping = new InPowerOf2(true, "overlapping", //
            "Overlapping factor", PowerOf2.p2);

    public OutSpectrum outSpectrum = new OutSpectrum("out", "Generated spectrum");

    /**
     * phasingRoots has nbPhases unity roots picked by bin times phase; randomizingRoots has
     * nbFrames roots visited in a scrambled order.
     */
    private Cmplx[] phasingRoots;
    private Cmplx[] randomizingRoots;
    private int curPhase, nbPhases;
    private WindowInfo windowing;

    /**
     * Multiplier and increment of the congruential walk that chooses which randomizing root each
     * inner bin uses.
     */
    private static final int MULT = 77, ADD = 37;

    public FrequenciesToSpectrum()
    {
        super("audio.convert.format.advanced.frequencies2spectrum", //
                "Generate spectrum using frequencies");

        super.setSkillType(SkillType.EXPERT);
        inOverlapping.setSkillType(SkillType.ADVANCED);
    }

    @Override
    public void cycle()
    {
        setup();
        process();
    }

    private void setup()
    {
        FrequenciesData freqs = inFreqs.read();
        PowerOf2 oFactor = inOverlapping.read();

        boolean changes = false;
        if (oFactor.intValue() != nbPhases) {
            changes = true;
            nbPhases = oFactor.intValue();
            // Keeps the current phase inside the new range, so phase 3 with a new factor of 2
            // becomes 1.
            curPhase %= nbPhases;

            phasingRoots = UnityRoots.getInstance().getRoots(nbPhases, nbPhases);
        }

        changes |= outSpectrum.prepare(freqs.nbChannels, freqs.nbBins, 1, null, windowing);

        SpectrumData spectrum = outSpectrum.get();
        int nbFrames = spectrum.getNbFrames();

        // The window and randomizing roots depend on the frame count, so any change from the
        // factor or the output shape rebuilds both.
        if (changes) {
            float[] window = WindowFactory.getWindow(WindowType.Rectangular, nbFrames);
            windowing = new WindowInfo(window, oFactor);
            randomizingRoots = UnityRoots.getInstance().getRoots(nbFrames, nbFrames);
        }
        else {
            windowing.setWindowModified(false);
        }
    }

    private void process()
    {
        FrequenciesData freqs = inFreqs.read();
        SpectrumData spectrum = outSpectrum.get();

        int nbFrames = spectrum.getNbFrames();
        spectrum.windowing = windowing;

        for (int chan = 0; chan < freqs.nbChannels; chan++) {
            Cmplx[] out = spectrum.data[chan];
            float[] in = freqs.data[chan];

            assert out.length == in.length;

            // Copy the frequency values (doubled) into the spectrum. Inner
            // bins additionally get a pseudo-random phase and a phase shift
            // that advances with each cycle.

            int index = 0;
            for (int i = 0; i < out.length; i++) {
                Cmplx target = out[i];
                // Every bin starts as a real value twice the input, and the first and last bins
                // stay real.
                target.set(2 * in[i], 0f);
                if (i > 0 && i < out.length - 1) {
                    target.mul(randomizingRoots[index]);
                    // The walk restarts at zero for each channel, so all channels share one phase
                    // sequence; with 2048 frames it visits 0, 37, 838.
                    index = (index * MULT + ADD) % nbFrames;
                    // Bin i is rotated by root (i*curPhase) mod nbPhases, so with 4 phases and
                    // curPhase 1, bin 5 uses root 1.
                    target.mul(phasingRoots[(i * curPhase) % nbPhases]);
                }
            }
        }
        curPhase = (curPhase + 1) % nbPhases;
    }
}
