/*
 * Downmixes all channels of a spectrum into one output channel, bin by bin. Each output bin's
 * magnitude is the mean of the channels' magnitudes, and its phase comes from the complex sum of
 * the channels, so opposite phases do not shrink the level the way a plain sum would.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.channels;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bridge.SkillType;

public class Stereo2Mono extends Bouncelet {

	/** Input audio spectrum */
    public InSpectrum inAudio = new InSpectrum("in", "Input audio spectrum");

    /** Output audio spectrum */
    public OutSpectrum outAudio = new OutSpectrum("out", "Output audio spectrum");

	public Stereo2Mono() {
		super("audio.effect.spectrum.channels.stereo2mono", "Convert stereo to mono, avoiding phase cancellations");
		super.setSkillType(SkillType.ADVANCED);
	}

	@Override
    public void cycle() {
        SpectrumData inSpec = inAudio.read();
        outAudio.prepare(1, inSpec.nbBins, inSpec.nbLayers, inSpec.hqxMode, inSpec.windowing);
        // Dividing the summed magnitudes by the channel count turns them into a mean.
        float correction = 1f / inSpec.nbChannels;
        float weights[] = new float[inSpec.nbBins];
        Cmplx phasor = Cmplx.newCmplx();
        Cmplx temp = Cmplx.newCmplx();

        Cmplx input[][] = inSpec.data;
        Cmplx output[] = outAudio.get().data[0];

        for (int i = 0; i < output.length; i++) {
            float sum = 0;
            phasor.clear();
            for (int c = 0; c < inSpec.nbChannels; c++) {
                temp.set(input[c][i]);
                float weight = temp.mag();
                weights[c] = weight;
                sum += weight;
                phasor.add(temp);
            }
            // average magnitude with the phase of the summed channels
            float resMag = sum * correction;
            float resPhi = phasor.phi();
            // Example with two channels: left (1, 0) and right (0, 1) both have magnitude 1, so
            // resMag is 1; their sum (1, 1) has a phase of 45 degrees, so the bin becomes
            // magnitude 1 at 45 degrees instead of about 0.707 for a plain average.
            temp.set(resMag, resPhi);
            temp.toCartesian();
            output[i].set(temp);
        }
	}

}
