/*
 * Imposes the magnitude curve of a modulator on a carrier spectrum while keeping the carrier's
 * phases. Each cycle first refreshes cached settings from modified inputs. It then scales every
 * carrier bin toward a target level blended from carrier and modulator. With auto gain control, it
 * finally rescales each channel toward the lower of the two input energies, using a correction
 * that is smoothed across cycles and reset whenever the output layout changes.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.filter;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.GraphErrorType;
import org.welrano.decklight.bouncelets.audio.base.AudioMath;
import org.welrano.decklight.bouncelets.audio.base.FrequenciesData;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.ports.InFrequencies;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InBoolean;
import org.welrano.decklight.ports.InDouble;
import org.welrano.utils.Severity;

public class CrossSynth extends Bouncelet {

    /**
     * Carrier bins below -120 dB are filtered directly instead of through a division by their own
     * tiny level.
     */
    private final static float THRESHOLD = (float) AudioMath.dbToLevel(-120);
    /**
     * Upper bound for both the per-bin correction and the gain-control correction.
     */
    private final static float MAX_CORRECTION = (float) AudioMath.dbToLevel(+12);

    private final static float ACG_RATE = 4.3f;

    /** Carrier tone */
    public InSpectrum inSpectrum = new InSpectrum("carrier", "Carrier tone");

    /** Filter to apply */
    public InFrequencies inShape = new InFrequencies("modulator", "Filter to apply");

    /** Centroid displacement through whitening */
    public InDouble inWhitening = new InDouble("whitening", "Centroid displacement through whitening", 0.25, 0d, 2d);

    /** Auto Gain Control */
    public InBoolean inAcg = new InBoolean("acg", "Auto Gain Control", true);

    /** Volumn boost [dB] */
    public InDouble inBoost = new InDouble("boost", "Volumn boost [dB]", 0d, -6d, 12d);

    /** Output audio spectrum */
    public OutSpectrum outSpectrum = new OutSpectrum("out", "Output audio spectrum");

    private float whitening;
    private boolean acg;
    private float boost;
    private float fixRatio;
    private float[] corrections;

    public CrossSynth() {
        super("audio.effect.spectrum.filter.cross-synth", "Cross Synthesis");
        super.setSkillType(SkillType.ADVANCED);
        inWhitening.setSkillType(SkillType.SIMPLIFIED);
    }

    @Override
    public void cycle() {
        setup();
        process();
    }

    private void setup() {
        if (inWhitening.isModified()) {
            double value = inWhitening.read();
            if (value < 1) {
                // Below 1 the control is mapped exponentially: 0 gives 0, 0.25 gives (1.778 - 1) /
                // 9 ≈ 0.086, and values near 1 give nearly 1, which joins the linear part above 1.
                whitening = (float) (Math.pow(10, value) - 1) / 9;
            } else {
                whitening = (float) value;
            }
        }
        if (inAcg.isModified()) {
            acg = inAcg.read();
        }
        if (inBoost.isModified()) {
            boost = (float) AudioMath.dbToLevel(inBoost.read());
        }
    }

    private void process() {
        SpectrumData inData = inSpectrum.read();
        boolean changes = outSpectrum.prepare(inData);
        SpectrumData outData = outSpectrum.get();
        FrequenciesData shape = inShape.read();

        if (changes) {
            // A layout change resets every channel's smoothed gain to zero and recomputes the
            // smoothing factor. A real duration of 0.1 gives 0.43, while 1 / 4.3 ≈ 0.233 or more
            // gives 1, which means no smoothing.
            corrections = new float[inData.nbChannels];
            fixRatio = (float) inData.getRealDuration() * ACG_RATE;
            if (fixRatio > 1) {
                fixRatio = 1;
            }
            // Mismatches are only logged and processing goes on: bins beyond the curve are
            // filtered by zero, and curves are reused cyclically when the modulator has fewer
            // channels.
            if (inData.nbBins != shape.nbBins) {
                log(GraphErrorType.IllegalArgument, Severity.Error,
                    "Spectrum has not the same size ({0}) as shape ({1})", inData.nbBins, shape.nbBins);
            }
            if (inData.nbChannels != shape.nbChannels) {
                log(GraphErrorType.IllegalArgument, Severity.Warning,
                    "Spectrum has not the same number of channels ({0}) as shape ({1})", inData.nbChannels,
                    shape.nbChannels);
            }
        }

        float fixup = (float) Math.sqrt(inData.getNbFrames());
        float outLevel, correction;

        for (int chan = 0; chan < inData.nbChannels; chan++) {
            float[] curve = shape.data[chan % shape.nbChannels];
            Cmplx[] input = inData.data[chan];
            Cmplx[] output = outData.data[chan];
            assert input.length == curve.length;
            float carEnergy = 0;
            float modEnergy = 0;
            float dstEnergy = 0;

            for (int i = 0; i < input.length; i++) {
                final float inLevel = input[i].magApprox();
                final float filter = i < curve.length ? curve[i] : 0f;
                carEnergy += input[i].powerMag();
                modEnergy += filter * filter;
                if (inLevel < THRESHOLD) {
                    output[i].set(input[i].re * filter * boost, input[i].im * filter * boost);
                } else {
                    // Whitening 0 gives the product of the carrier and modulator levels scaled by
                    // fixup, 1 gives the smaller of the two, and values up to 2 fade toward the
                    // modulator level alone.
                    if (whitening <= 1) {
                        float outLevel0 = inLevel * filter * fixup;
                        float outLevel1 = Math.min(inLevel, filter);
                        outLevel = outLevel0 * (1 - whitening) + outLevel1 * whitening;
                    } else {
                        float outLevel0 = Math.min(inLevel, filter);
                        float outLevel1 = filter;
                        outLevel = outLevel0 * (2 - whitening) + outLevel1 * (whitening - 1);
                    }
                    // The ratio of target level to carrier level scales re and im alike, so the
                    // carrier phase survives; inLevel is at least THRESHOLD here, so the division
                    // stays bounded.
                    correction = outLevel * boost / inLevel;
                    if (correction > MAX_CORRECTION) {
                        correction = MAX_CORRECTION;
                    }
                    output[i].set(input[i].re * correction, input[i].im * correction);
                }
                dstEnergy += output[i].powerMag();
            }

            if (acg && dstEnergy > THRESHOLD) {
                float srcEnergy = Math.min(carEnergy, modEnergy);
                float newCorrection = (float) Math.sqrt(srcEnergy / dstEnergy);
                if (newCorrection > MAX_CORRECTION) {
                    newCorrection = MAX_CORRECTION;
                }
                // Limits how fast the gain can rise: from the reset value of 0 the first
                // correction is at most 1, and the next at most 5.
                if (newCorrection > corrections[chan] * 4f + 1f) {
                    newCorrection = corrections[chan] * 4f + 1f;
                }
                // Smooths exponentially between the stored correction and the new one, weighted by
                // fixRatio. The stored value excludes boost, which is applied afterwards.
                correction = corrections[chan] * (1f - fixRatio) + newCorrection * fixRatio;
                corrections[chan] = correction;
                correction *= boost;
                for (int i = 0; i < output.length; i++) {
                    output[i].mul(correction);
                }
            }
        }
    }

}
