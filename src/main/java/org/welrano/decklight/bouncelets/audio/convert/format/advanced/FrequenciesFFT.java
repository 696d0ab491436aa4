/*
 * Computes the bin magnitudes of each incoming block. It reads a wave block, runs a
 * real-to-complex FFT on each channel into a reused array of complex bins, and writes each bin's
 * magnitude to the output.
 */
package org.welrano.decklight.bouncelets.audio.convert.format.advanced;

import org.welrano.common.dsp.BooFFT;
import org.welrano.common.math.Cmplx;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.FrequenciesData;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutFrequencies;
import org.welrano.decklight.bridge.SkillType;

/**
 * Transforms each (already windowed) input block into the magnitudes of its bins: a block of
 * nbFrames frames gives nbFrames / 2 + 1 values per channel, DC to Nyquist.
 */
public class FrequenciesFFT extends Bouncelet {

	public InAudio inAudio = new InAudio("in", "Input audio wave");
	public OutFrequencies outFreqs = new OutFrequencies("out", "Bin magnitudes");

	private Cmplx[] bins = new Cmplx[0];

	public FrequenciesFFT() {
		super("audio.convert.format.advanced.FrequenciesFFT", "Fourier transform to frequency magnitudes");
		setSkillType(SkillType.EXPERT);
	}

	@Override
	public void cycle() {
		WaveData wave = inAudio.read();
		// A block of 2048 frames gives 1025 bins, DC through Nyquist inclusive.
		int nbBins = wave.nbFrames / 2 + 1;
		outFreqs.prepare(wave.nbChannels, nbBins);
		// The bin array is reallocated only when the block size changes, so blocks of equal size
		// reuse it.
		if (bins.length != nbBins)
			bins = Cmplx.newArray(nbBins);
		// The transform is requested for half the frame count, 1024 for a 2048-frame block.
		BooFFT fft = BooFFT.getInstance(wave.nbFrames / 2);
		FrequenciesData freqs = outFreqs.get();
		for (int c = 0; c < wave.nbChannels; c++) {
			fft.forwR2C(wave.data[c], bins);
			for (int k = 0; k < nbBins; k++)
				freqs.data[c][k] = bins[k].mag();
		}
	}
}
