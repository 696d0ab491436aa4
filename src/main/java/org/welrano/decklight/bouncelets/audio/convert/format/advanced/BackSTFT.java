/*
 * Rebuilds audio from a stream of spectra by inverse FFT with overlap-add, and emits one hop of
 * samples per cycle. Each cycle first runs setup, which peeks at the spectrum to derive block, hop
 * and overlap sizes. Setup also reallocates the transform and the per-channel merge buffers when
 * the output shape or windowing changed. Process then reads the spectrum, applies a
 * frequency-domain Hann window and inverse-transforms each channel. The merge buffers and their
 * index carry state between cycles, so setup must precede process.
 */
package org.welrano.decklight.bouncelets.audio.convert.format.advanced;

import org.welrano.common.dsp.BooFFT;
import org.welrano.common.dsp.Windows;
import org.welrano.common.math.Cmplx;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.GraphErrorType;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.utils.Severity;

public class BackSTFT extends Bouncelet
{
    public InSpectrum inSpectrum = new InSpectrum("in", "Input audio spectrum");
    public OutAudio outAudio = new OutAudio("out", "Output audio wave");

    /**
     * Block size is the spectrum's frame count, hop is block divided by the overlapping factor,
     * and overlap is the rest; for example block 2048 with factor 4 gives hop 512 and overlap
     * 1536.
     */
    private int blockSize, overlapping, hopSize, overlapSize;
    private BooFFT fft;
    private float[][] merger;
    private int index;
    private float correction;
    private WindowInfo windowing;

    public BackSTFT()
    {
        super("audio.convert.format.advanced.BackSTFT", "Simplified backward STFT");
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

        blockSize = spectrum.getNbFrames();

        // The overlapping factor is refreshed only when the input signals a window change, so it
        // otherwise keeps its last value.
        if (spectrum.windowing.isWindowModified()) {
            overlapping = spectrum.windowing.getOverlapping().intValue();
        }

        hopSize = blockSize / overlapping;
        overlapSize = blockSize - hopSize;

        boolean changes = outAudio.prepare(spectrum.nbChannels, hopSize, windowing);

        // A new output shape or windowing invalidates the merge buffers, so they are reallocated
        // with overlapSize samples per channel and the merge position restarts at zero.
        if (changes || spectrum.windowing.isWindowModified()) {
            fft = BooFFT.getInstance(blockSize / 2);
            merger = new float[spectrum.nbChannels][overlapSize];
            index = 0;

            // Factors of 4 or more get a Hann gain correction; smaller factors log a warning and
            // fall back to unity gain.
            if (overlapping >= 4) {
                correction = Windows.getHannCorrection(overlapping, 2);
            }
            else {
                super.log(GraphErrorType.IllegalArgument, Severity.Warning, 
                        "Overlapping factor must be at least 4. Currently: {0}", overlapping);
                correction = 1f;
            }

            windowing = WindowInfo.noWindow(blockSize);
        }
        else {
            windowing.setWindowModified(false);
        }
    }

    private void process()
    {
        SpectrumData spectrum = inSpectrum.read();
        WaveData wave = outAudio.get();

        assert wave.nbFrames == hopSize;

        wave.windowing = windowing;

        for (int chan = 0; chan < spectrum.nbChannels; chan++) {
            Cmplx[] input = spectrum.data[chan];
            float[] output = wave.data[chan];

            // Apply Hann windowing in the frequency domain before the
            // inverse transform with overlap-add.

            Windows.convolveHann(input);

            // With zero overlap the plain inverse transform is used; otherwise the result is
            // merged into this channel's buffer at the shared index.
            if (overlapSize > 0)
                fft.backC2Rola(input, output, merger[chan], index, correction);
            else
                fft.backC2R(input, output);
        }

        // The merge position advances by one hop modulo the overlap; with hop 512 and overlap 1536
        // it cycles 0, 512, 1024, 0.
        index = overlapSize > 0 ? (index + hopSize) % overlapSize : 0;
    }
}
