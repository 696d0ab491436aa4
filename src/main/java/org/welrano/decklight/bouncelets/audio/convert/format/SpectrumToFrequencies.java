/*
 * Turns a complex spectrum into per-bin magnitudes. Each cycle reads one spectrum, sizes the
 * output to the same channel and bin counts, and writes the magnitude of every complex bin,
 * dropping its phase.
 */
package org.welrano.decklight.bouncelets.audio.convert.format;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.FrequenciesData;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutFrequencies;

/**
 * Drops the phases of a spectrum: each bin becomes its magnitude, channel by channel.
 */
public class SpectrumToFrequencies extends Bouncelet {

	public InSpectrum inSpectrum = new InSpectrum("in", "Input audio spectrum");
	public OutFrequencies outFreqs = new OutFrequencies("out", "Bin magnitudes");

	public SpectrumToFrequencies() {
		super("audio.convert.format.spectrum2frequencies", "Convert a spectrum into frequency magnitudes");
	}

	@Override
	public void cycle() {
		SpectrumData spectrum = inSpectrum.read();
		// The output is prepared with the input's shape before get(), so freqs.data holds
		// nbChannels rows of nbBins values, exactly what the loops below fill.
		outFreqs.prepare(spectrum.nbChannels, spectrum.nbBins);
		FrequenciesData freqs = outFreqs.get();
		for (int c = 0; c < spectrum.nbChannels; c++) {
			for (int k = 0; k < spectrum.nbBins; k++)
				freqs.data[c][k] = spectrum.data[c][k].mag();
		}
	}
}
