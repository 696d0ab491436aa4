/*
 * Turns incoming audio hops into overlapping spectra. Each cycle appends the new hop to a
 * per-channel circular buffer of block size and forward-transforms that whole buffer with a
 * frequency-domain Hann window. Setup runs first: it reads the block size port when it has been
 * modified. It also reallocates the buffers, FFT and windowing info when the output shape or
 * incoming hop length changes. The overlapping factor reported downstream is block size divided by
 * hop size.
 */
package org.welrano.decklight.bouncelets.audio.convert.format.advanced;

import org.welrano.common.dsp.BooFFT;
import org.welrano.common.dsp.Windows;
import org.welrano.common.math.Cmplx;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.base.WindowFactory;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.bouncelets.audio.base.WindowType;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.InPowerOf2;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bridge.SkillType;

public class ForwSTFT extends Bouncelet
{
    public InAudio inAudio = new InAudio("in", "Input audio wave");
    public InPowerOf2 inBlockSize = new InPowerOf2(true, "blockSize", "Block size", PowerOf2.p2048);
    public OutSpectrum outSpectrum = new OutSpectrum("out", "Output audio spectrum");

    /**
     * hopSize is the frame count of each incoming wave; buffer keeps the last blockSize samples
     * per channel, and index is both the next write position and the oldest sample.
     */
    private int hopSize, blockSize;
    private float[][] buffer;
    private int index;
    private BooFFT fft;
    private WindowInfo windowing;

    public ForwSTFT()
    {
        super("audio.convert.format.advanced.ForwSTFT", "Simplified Forward STFT");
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
        WaveData wave = inAudio.peek();

        if (inBlockSize.isModified()) {
            blockSize = inBlockSize.read().intValue();
        }

        // A real transform of blockSize samples yields blockSize/2+1 bins, so 2048 samples give
        // 1025.
        int nbBins = blockSize / 2 + 1;

        boolean changes = outSpectrum.prepare(wave.nbChannels, nbBins, 1, null, windowing);

        // A different hop length changes the overlap, so the ring buffers are cleared and writing
        // restarts at zero.
        if (changes || wave.nbFrames != hopSize) {
            hopSize = wave.nbFrames;
            buffer = new float[wave.nbChannels][blockSize];
            index = 0;
            fft = BooFFT.getInstance(blockSize / 2);
            // For example, block 2048 with hop 512 gives an overlapping factor of 4.
            PowerOf2 overlapping = PowerOf2.fromInt(blockSize / hopSize);
            float[] window = WindowFactory.getWindow(WindowType.Hann, blockSize);
            windowing = new WindowInfo(window, overlapping);
            windowing.setWindowModified(true);
        }
        else {
            windowing.setWindowModified(false);
        }
    }

    private void process()
    {
        WaveData wave = inAudio.read();

        assert wave.nbFrames == hopSize;

        SpectrumData spectrum = outSpectrum.get();

        spectrum.windowing = windowing;

        // Append the new hop of samples to the circular buffer

        for (int chan = 0; chan < wave.nbChannels; chan++) {
            System.arraycopy(wave.data[chan], 0, buffer[chan], index, hopSize);
        }

        // After appending, index points at the oldest sample; with block 2048 and hop 512 it steps
        // 512, 1024, 1536, 0.
        index = (index + hopSize) % blockSize;

        // Transform and apply Hann windowing
        for (int chan = 0; chan < wave.nbChannels; chan++) {
            Cmplx[] output = spectrum.data[chan];

            // Passing index as the start lets the transform read the ring in time order without
            // first unrolling it.
            fft.forwR2C(buffer[chan], index, blockSize, output);
            Windows.convolveHann(output);
        }
    }
}
