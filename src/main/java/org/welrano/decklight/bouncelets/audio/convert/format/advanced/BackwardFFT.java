/*
 * Converts each spectrum back to a waveform with an inverse FFT, honouring the zero-padding factor
 * recorded in the spectrum's windowing. Setup peeks at the input and rebuilds the transform and
 * the outgoing windowing when the output shape or padding factor changes. Process then reads the
 * spectrum and inverse-transforms every channel into the prepared wave.
 */
package org.welrano.decklight.bouncelets.audio.convert.format.advanced;

import org.welrano.common.dsp.BooFFT;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.SkillType;

public class BackwardFFT extends Bouncelet
{
    public InSpectrum inSpectrum = new InSpectrum("in", "Input Audio Spectrum");
    public OutAudio outAudio = new OutAudio("out", "Output Audio Wave");

    private BooFFT fft;
    private WindowInfo windowing;
    /**
     * Padding factor the current transform was built for; it starts at zero, so a nonzero factor
     * on the first cycle forces a build.
     */
    private int padFactor = 0;

    public BackwardFFT()
    {
        super("audio.convert.format.advanced.BackwardFFT", "Backward Fourier Transform");
        super.setSkillType(SkillType.EXPERT);
    }

    @Override
    public void cycle()
    {
        setup();
        process();
    }

    private void setup()
    {
        SpectrumData spectrum = inSpectrum.peek();

        int nbFrames = spectrum.getNbFrames();
        int padFactor = spectrum.windowing.getZeroPadding().intValue();

        boolean changes = outAudio.prepare(spectrum.nbChannels, nbFrames, windowing);

        if (changes || this.padFactor != padFactor) {
            // The transform length is the padded size, for example 1024 frames with padding 4 give
            // 4096, and the FFT instance is requested for half of it.
            int targetSize = nbFrames * padFactor;

            fft = BooFFT.getInstance(targetSize / 2);
            windowing = new WindowInfo(spectrum.windowing);
            this.padFactor = padFactor;

            // The outgoing wave is marked with padding factor one, while the input's
            // window-modified flag is passed on.
            windowing.setZeroPadding(PowerOf2.p1);
            windowing.setWindowModified(spectrum.windowing.isWindowModified());
        }
        else if (spectrum.windowing.isWindowModified()) {
            windowing.copyFrom(spectrum.windowing);
            windowing.setZeroPadding(PowerOf2.p1);
        }
        else {
            windowing.setWindowModified(false);
        }
    }

    private void process()
    {
        SpectrumData spectrum = inSpectrum.read();
        int padFactor = spectrum.windowing.getZeroPadding().intValue();

        WaveData wave = outAudio.get();

        wave.windowing = windowing;

        for (int chan = 0; chan < wave.nbChannels; chan++) {
            // The padding factor is read again from the consumed spectrum and handed to the padded
            // inverse transform for each channel.
            fft.backC2RPadded(spectrum.data[chan], wave.data[chan], padFactor);
        }
    }
}
