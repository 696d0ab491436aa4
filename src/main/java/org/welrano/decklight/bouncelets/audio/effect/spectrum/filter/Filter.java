/*
 * Multiplies each bin of a spectrum by a frequency curve, then rescales every channel so its
 * output energy matches the energy of the curve itself. The input's overall level is thus replaced
 * by the curve's, while its phases and its bin-to-bin shape under the curve are kept. When the
 * filter has fewer channels, curves are taken cyclically.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.filter;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.GraphErrorType;
import org.welrano.decklight.bouncelets.audio.base.FrequenciesData;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.ports.InFrequencies;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.utils.Severity;

public class Filter extends Bouncelet {

    /** Input audio spectrum */
    public InSpectrum inSpectrum = new InSpectrum("in", "Input audio spectrum");

    /** Filter to apply */
    public InFrequencies inShape = new InFrequencies("filter", "Filter to apply");

    /** Output audio spectrum */
    public OutSpectrum outSpectrum = new OutSpectrum("out", "Output audio spectrum");

    public Filter() {
        super("audio.effect.spectrum.filter.filter", "Filter a sound using a spectral curve");
        super.setSkillType(SkillType.ADVANCED);
    }

    @Override
    public void cycle() {
        SpectrumData inData = inSpectrum.read();
        boolean changes = outSpectrum.prepare(inData);
        SpectrumData outData = outSpectrum.get();
        FrequenciesData shape = inShape.read();

        // These checks run only when prepare reports a layout change, and they only log; bins past
        // the curve's end are multiplied by zero.
        if (changes) {
            if (inData.nbBins != shape.nbBins) {
                log(GraphErrorType.IllegalArgument, Severity.Error, "Spectrum has not the same size ({0}) as filter ({1})",
                    inData.nbBins, shape.nbBins);
            }
            if (inData.nbChannels != shape.nbChannels) {
                log(GraphErrorType.IllegalArgument, Severity.Warning,
                    "Spectrum has not the same number of channels ({0}) as filter ({1})", inData.nbChannels,
                    shape.nbChannels);
            }
        }

        for (int chan = 0; chan < inData.nbChannels; chan++) {
            float srcEnergy = 0;
            float dstEnergy = 0;
            float[] curve = shape.data[chan % shape.nbChannels];
            Cmplx[] input = inData.data[chan];
            Cmplx[] output = outData.data[chan];
            // A length mismatch ends the whole cycle, leaving this channel's output and every
            // later one unwritten.
            if (input.length != output.length) {
                return;
            }

            for (int i = 0; i < input.length; i++) {
                final float filter = i < curve.length ? curve[i] : 0f;
                srcEnergy += filter * filter;
                output[i].set(input[i].re * filter, input[i].im * filter);
                dstEnergy += output[i].powerMag();
            }

            // An all-zero output skips the rescale, which avoids dividing by zero. Example: a
            // curve of n ones gives srcEnergy n, and input bins of magnitude 2 give dstEnergy 4n.
            // The correction is then sqrt(n / 4n) = 0.5, so each output bin ends at magnitude 1.
            if (dstEnergy > 0) {
                float correction = (float) Math.sqrt(srcEnergy / dstEnergy);
                for (int i = 0; i < output.length; i++) {
                    output[i].mul(correction);
                }
            }
        }
    }

}
