/*
 * Splits each spectrum bin into a smoothed part and a remainder by following its magnitude over
 * time with a one-pole tracker. setup keeps a state array per channel and bin, sized to the input,
 * and recomputes the tracking factor from the ratio and the duration of one spectrum. process
 * moves each bin's state a factor-sized share toward the current magnitude. It then scales the
 * input bin by state over magnitude for the smooth output, and by the remainder for the rough
 * output.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.time;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.bouncelets.audio.base.AudioExtractSpectrumBouncelet;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InBoolean;
import org.welrano.decklight.ports.InDouble;

public class Smooth extends AudioExtractSpectrumBouncelet {
    private static final double BASE_FACTOR = 375;
    private static final double BASE_RATIO = 1.1223;

    public InSpectrum inAudio = new InSpectrum("in", "Input audio spectrum");
    public InDouble inRatio = new InDouble("ratio", "Smooth ratio", 4, 0, 10);
    public InBoolean inAttack = new InBoolean("attack", "Smooth attacks", true);
    public InBoolean inDecay = new InBoolean("decay", "Smooth decays", true);
    public InBoolean inFast = new InBoolean("fast", "Use fast approximations", true);

    public OutSpectrum outSmooth = new OutSpectrum("out.smooth", "Smoothed audio spectrum");
    public OutSpectrum outRough = new OutSpectrum("out.rough", "Roughed audio spectrum");

    private double factor;
    private double duration;
    
    private int nbChannels = 0;
    private int nbBins = 0;
    /**
     * Last smoothed magnitude per channel and bin; it is reallocated, and so reset to zero,
     * whenever the bin or channel count changes.
     */
    private double[][] state;

    public Smooth() {
        super("audio.effect.spectrum.time.smooth", "Smooth frequency curves over time");

        super.setSkillType(SkillType.ADVANCED);

        inRatio.setSkillType(SkillType.SIMPLIFIED);
        inFast.setSkillType(SkillType.ADVANCED);
    }

    @Override
    protected OutSpectrum getOutput1() {
        return outSmooth;
    }

    @Override
    protected OutSpectrum getOutput2() {
        return outRough;
    }

	@Override
    public void setup() {
        SpectrumData spectrum = inAudio.peek();

        if ((spectrum.nbBins != nbBins) || (spectrum.nbChannels != nbChannels)) {
            nbBins = spectrum.nbBins;
            nbChannels = spectrum.nbChannels;
            state = new double[spectrum.nbChannels][nbBins];
        }

    	// duration starts at 0, so the first spectrum with a nonzero duration computes the factor
    	// even if the ratio port was never modified.
    	if (inRatio.isModified() || (spectrum.getRealDuration() != duration)) {
    		duration = spectrum.getRealDuration();
    		// The factor is recomputed only when the ratio or the duration changes. Example: ratio 4
    		// gives 0.5^5.1223 ≈ 0.0287, times 375 ≈ 10.76, times a 0.01 s duration ≈ 0.108, the share
    		// of the gap closed per spectrum.
    		factor = Math.pow(0.5, inRatio.read() + BASE_RATIO);
    		factor = (factor * BASE_FACTOR * spectrum.getRealDuration());
    	}
    }

    @Override
    public void process(int chan, Cmplx[] input, Cmplx[] smooth, Cmplx[] rough) {
        boolean attacks = inAttack.read();
        boolean decays = inDecay.read();
        boolean fast = inFast.read();

        double[] state = this.state[chan];

        for(int i=0; i<input.length; i++) {
        	double norm = fast ? input[i].magApprox() : input[i].mag();
            double delta = norm - state[i];
            // When the matching switch is off, delta is kept whole and the state jumps straight to
            // the new magnitude. Each extra unit of ratio halves the factor, giving slower
            // tracking.
            if ((0 < delta) && attacks)
                delta *= factor;
            else if ((0 > delta) && decays)
                delta *= factor;

            double newNorm = state[i] + delta;
            // If the factor exceeds 1, a decay can overshoot below zero, so the magnitude is
            // clamped. For example, ratio 0 with 0.01 s spectra gives a factor of about 1.72.
            if (newNorm < 0)
                newNorm = 0;

            // Near-silent bins keep a ratio of 1, which sends them entirely to smooth and avoids
            // dividing by a tiny magnitude.
            double ratio = (norm > 0.001) ? (newNorm / norm) : 1;

            // Both outputs keep the input's phase, and since their gains are ratio and 1 - ratio
            // they add back up to the input. Example: state 0.8, magnitude 1.0 and factor 0.5 give
            // delta 0.1, newNorm 0.9 and ratio 0.9, so smooth carries 0.9 and rough 0.1.
            smooth[i].set(input[i]);
            smooth[i].mul((float)ratio);

            rough[i].set(input[i]);
            rough[i].mul((float)(1 - ratio));

            // The stored value is the smoothed magnitude, not the input's, so the next spectrum is
            // compared against it.
            state[i] = newNorm;
        }
    }
}
