/*
 * Forward-transforms each incoming wave into a spectrum, optionally zero-padding it by the
 * power-of-two factor from the zeroPadding port. Setup peeks at the wave and prepares the output
 * with the bin count for that padding. It rebuilds the FFT and the outgoing windowing when the
 * shape or factor changes. Process then reads the wave and padding again and transforms every
 * channel. The outgoing windowing keeps the input's window and overlapping and records the padding
 * factor, which the backward transform reads back.
 */
package org.welrano.decklight.bouncelets.audio.convert.format.advanced;

import org.welrano.common.dsp.BooFFT;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.InPowerOf2;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bridge.SkillType;

public class ForwardFFT extends Bouncelet
{
    public InAudio inAudio = new InAudio("in", "Input Audio Wave");
    public InPowerOf2 inZeroPadding = new InPowerOf2(true, "zeroPadding", "Zero padding amount", //
            PowerOf2.p1, PowerOf2.p1, PowerOf2.p64);
    public OutSpectrum outAudio = new OutSpectrum("out", "Output Audio Spectrum");

    private BooFFT fft;
    private WindowInfo windowing;
    /**
     * Padding factor the current transform was built for; zero at start forces a build on the
     * first cycle for any nonzero factor.
     */
    private int padFactor = 0;

    public ForwardFFT()
    {
        super("audio.convert.format.advanced.ForwardFFT", "Forward Fourier Transform");
        super.setSkillType(SkillType.EXPERT);
        inZeroPadding.setSkillType(SkillType.EXPERT);
    }

    @Override
    public void cycle()
    {
        setup();
        process();
    }

    private void setup()
    {
        WaveData wave = inAudio.peek();
        PowerOf2 zeroPadding = inZeroPadding.read();
        int padFactor = zeroPadding.intValue();

        int nbBins = wave.getNbBins(zeroPadding);

        boolean changes = outAudio.prepare(wave.nbChannels, nbBins, 1, null, windowing);

        if (changes || this.padFactor != padFactor) {
            // The padded source length, for example 1024 frames with padding 4, is 4096, and the
            // FFT instance is requested for half of it.
            int sourceSize = wave.nbFrames * padFactor;

            fft = BooFFT.getInstance(sourceSize / 2);
            this.padFactor = padFactor;
            windowing = new WindowInfo(wave.windowing.getWindow(), wave.windowing.getOverlapping());
            windowing.setZeroPadding(zeroPadding);
            windowing.setWindowModified(wave.windowing.isWindowModified());
        }
        else if (wave.windowing.isWindowModified()) {
            windowing.copyFrom(wave.windowing);
            windowing.setZeroPadding(zeroPadding);
        }
        else {
            windowing.setWindowModified(false);
        }
    }

    private void process()
    {
        WaveData wave = inAudio.read();
        PowerOf2 zeroPadding = inZeroPadding.read();
        int padFactor = zeroPadding.intValue();

        SpectrumData spectrum = outAudio.get();

        spectrum.windowing = windowing;

        for (int chan = 0; chan < wave.nbChannels; chan++) {
            // Each channel is transformed with the padding factor read in this cycle.
            fft.forwR2CPadded(wave.data[chan], spectrum.data[chan], padFactor);
        }
    }
}
