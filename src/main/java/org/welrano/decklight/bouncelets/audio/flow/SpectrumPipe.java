/*
 * Copies an input spectrum to the output unchanged. The output is shaped from the input, and every
 * complex bin is copied per channel.
 */
package org.welrano.decklight.bouncelets.audio.flow;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bridge.SkillType;

public class SpectrumPipe extends Bouncelet {

    public InSpectrum inSpectrum = new InSpectrum("in", "Input audio spectrum");
    public OutSpectrum outSpectrum = new OutSpectrum("out", "Output audio spectrum");

    public SpectrumPipe() {
        super("audio.flow.spectrum-pipe", "Spectrum pipe");
        super.setSkillType(SkillType.ADVANCED);
    }

    @Override
    public void cycle() {
        SpectrumData inAudio = inSpectrum.read();
        // The output is shaped after the input, so both carry the same channel count and bin count
        // per channel.
        outSpectrum.prepare(inAudio);
        SpectrumData outAudio = outSpectrum.get();
        for (int chan = 0; chan < inAudio.nbChannels; chan++) {
            Cmplx[] input = inAudio.data[chan];
            Cmplx[] output = outAudio.data[chan];
            assert (input.length == output.length);
            // Each bin is copied through set into the output's own Cmplx objects, so the output
            // never holds the input's objects.
            for (int i = 0; i < input.length; i++)
                output[i].set(input[i]);
        }
    }

}
