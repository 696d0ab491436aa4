package org.welrano.decklight.bouncelets.audio.base;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;

/**
 * Base of effects that split one spectrum into two complementary ones. Each cycle: setup(), both
 * outputs shaped like the input, then process() for every channel in ascending order from 0. The
 * input is the subclass's InSpectrum field, looked up on the first cycle.
 */
public abstract class AudioExtractSpectrumBouncelet extends Bouncelet {

	private InSpectrum in;
	private SpectrumData spectrum;
	private Cmplx[][] sums;
	private int chan;

	protected AudioExtractSpectrumBouncelet(String name, String description) {
		super(name, description);
	}

	protected abstract OutSpectrum getOutput1();

	protected abstract OutSpectrum getOutput2();

	/**
	 * Called at the start of every cycle, before the outputs are prepared.
	 */
	protected void setup() {
	}

	/**
	 * Processes one channel; out1 and out2 are that channel of getOutput1() and getOutput2().
	 */
	public abstract void process(int chan, Cmplx[] input, Cmplx[] out1, Cmplx[] out2);

	/**
	 * The spectrum to analyse for the channel being processed: its own input row, or for layered
	 * spectra the sum over the layers of its audio channel.
	 */
	protected Cmplx[] currentSource() {
		return AudioMonoSpectrumBouncelet.currentSource(spectrum, sums, chan);
	}

	@Override
	public void cycle() {
		if (in == null) {
			in = AudioMonoWaveBouncelet.findPort(getInputPorts(), InSpectrum.class);
		}
		setup();
		spectrum = in.read();
		OutSpectrum out1 = getOutput1();
		OutSpectrum out2 = getOutput2();
		out1.prepare(spectrum);
		out2.prepare(spectrum);
		sums = AudioMonoSpectrumBouncelet.layerSums(spectrum, sums);
		SpectrumData result1 = out1.get();
		SpectrumData result2 = out2.get();
		for (chan = 0; chan < spectrum.nbChannels; chan++) {
			process(chan, spectrum.data[chan], result1.data[chan], result2.data[chan]);
		}
	}
}
