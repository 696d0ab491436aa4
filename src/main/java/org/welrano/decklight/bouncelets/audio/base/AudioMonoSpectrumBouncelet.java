package org.welrano.decklight.bouncelets.audio.base;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;

/**
 * Base of spectrum effects without state: each cycle, setup(), then process() turns every
 * channel of the spectrum on the subclass's InSpectrum into the same channel of its OutSpectrum
 * (same shape, layers and windowing), in ascending order. The ports are the subclass's own
 * fields, looked up on the first cycle.
 */
public abstract class AudioMonoSpectrumBouncelet extends Bouncelet {

	private InSpectrum in;
	private OutSpectrum out;
	private SpectrumData spectrum;
	private Cmplx[][] sums;
	private int chan;

	/**
	 * inPlace tells that process() also works with input and output being one array; the base
	 * always passes the output block's own arrays, so the flag changes nothing.
	 */
	protected AudioMonoSpectrumBouncelet(String name, String description, boolean inPlace) {
		super(name, description);
	}

	/**
	 * Called at the start of every cycle.
	 */
	protected void setup() {
	}

	/**
	 * Processes one channel; both arrays are nbBins long.
	 */
	public abstract void process(Cmplx[] input, Cmplx[] output);

	/**
	 * The spectrum to analyse for the channel being processed: its own input row, or for layered
	 * spectra the sum over the layers of its audio channel.
	 */
	protected Cmplx[] currentSource() {
		return currentSource(spectrum, sums, chan);
	}

	@Override
	public void cycle() {
		if (in == null) {
			in = AudioMonoWaveBouncelet.findPort(getInputPorts(), InSpectrum.class);
			out = AudioMonoWaveBouncelet.findPort(getOutputPorts(), OutSpectrum.class);
		}
		setup();
		spectrum = in.read();
		out.prepare(spectrum);
		sums = layerSums(spectrum, sums);
		SpectrumData result = out.get();
		for (chan = 0; chan < spectrum.nbChannels; chan++) {
			process(spectrum.data[chan], result.data[chan]);
		}
	}

	/**
	 * For a layered spectrum, the per-audio-channel sums over its layers (reusing sums when the
	 * shape fits); null for a single layer.
	 */
	static Cmplx[][] layerSums(SpectrumData spectrum, Cmplx[][] sums) {
		if (spectrum.nbLayers <= 1)
			return null;
		int audioChannels = spectrum.audioChannels();
		if (sums == null || sums.length != audioChannels || sums[0].length != spectrum.nbBins)
			sums = Cmplx.newArray(audioChannels, spectrum.nbBins);
		spectrum.fillSumByLayer(sums);
		return sums;
	}

	static Cmplx[] currentSource(SpectrumData spectrum, Cmplx[][] sums, int chan) {
		return sums == null ? spectrum.data[chan] : sums[chan / spectrum.nbLayers];
	}
}
