/*
 * Boosts bins whose magnitude rises between frames and lowers steady ones, to emphasise attacks.
 * Each channel's state holds every bin's magnitude from the previous frame. checkForChanges
 * recomputes the rise scaling from the frame's real duration and reports a change when the bin
 * count differs. createStates records the new bin count and allocates zeroed per-channel state.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.amplitude;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.bouncelets.audio.base.AudioStateSpectrumBouncelet;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;

public class Turbo extends AudioStateSpectrumBouncelet<double[]> {

    private static final double BOOST_CORRECTION = 7500.;
    private static final double BUFF_CORRECTION = 4.0;

    public InSpectrum inAudio = new InSpectrum("in", "Input audio spectrum");
    public InDouble inBoost = new InDouble("boost", "Boost amount", 5.0, 0.0, 25.0);

    public OutSpectrum outAudio = new OutSpectrum("out", "Output audio spectrum");

    private int nbBins = 0;
    private double correction;

    public Turbo() {
        super("audio.effect.spectrum.amplitude.turbo", "Boost rhythmics");
        super.setSkillType(SkillType.ADVANCED);
        inBoost.setSkillType(SkillType.SIMPLIFIED);
    }

    @Override
    public boolean checkForChanges() {
        SpectrumData spectrum = inAudio.peek();

        correction = spectrum.getRealDuration() * BOOST_CORRECTION;

        // Only a bin-count change is reported; changes in duration just update the correction.
        if (spectrum.nbBins != nbBins)
            return true;
        return false;
    }

    @Override
    protected double[][] createStates(int nbChans) {
        SpectrumData spectrum = inAudio.peek();
        this.nbBins = spectrum.nbBins;
        return new double[nbChans][nbBins];
    }

    @Override
    public void process(double[] state, int chan, Cmplx[] input, Cmplx[] output) {
        double boostFactor = inBoost.read();
        // This is overall attenuation that grows with boost. At boost 4 it is 1/(1+1) = 0.5, so a
        // bin that holds steady is halved.
        double adjustFactor = 1. / (1. + boostFactor / BUFF_CORRECTION);
        for (int i = 0; i < input.length; i++) {
            double norm = input[i].magApprox();
            // Only rises count, and falling magnitudes are clamped to no boost. At boost 4, a bin
            // whose scaled rise is 0.25 gets (1+1)*0.5 = 1 and stays unchanged.
            double increase = (norm - state[i]) * correction;
            if (increase < 0.0) {
                increase = 0.0;
            }
            double newNorm = norm * (1.0 + increase * boostFactor) * adjustFactor;
            // A zero magnitude keeps a ratio of 1, which avoids dividing by zero; scaling the
            // complex value then keeps its phase.
            double ratio = norm == 0.0 ? 1.0 : newNorm / norm;
            output[i].set(input[i]);
            output[i].mul((float) ratio);
            // The unmodified input magnitude is stored, so the next frame measures its rise
            // against the input rather than the boosted output.
            state[i] = norm;
        }
    }
}
