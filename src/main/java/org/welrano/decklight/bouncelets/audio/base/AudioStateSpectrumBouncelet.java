package org.welrano.decklight.bouncelets.audio.base;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;

/**
 * Base of spectrum effects with one state per channel (layers included). Each cycle:
 * checkForChanges(), setup(changes), then createStates() when changes were reported or the
 * channel or bin count changed (the old states are still visible meanwhile), then process() for
 * every channel in ascending order. The ports are the subclass's own InSpectrum and OutSpectrum
 * fields, looked up on the first cycle.
 */
public abstract class AudioStateSpectrumBouncelet<S> extends Bouncelet {

	protected S[] states;

	private InSpectrum in;
	private OutSpectrum out;
	private int nbBins;

	protected AudioStateSpectrumBouncelet(String name, String description) {
		super(name, description);
	}

	/**
	 * inPlace tells that process() also works with input and output being one array; the base
	 * always passes the output block's own arrays, so the flag changes nothing.
	 */
	protected AudioStateSpectrumBouncelet(String name, String description, boolean inPlace) {
		super(name, description);
	}

	/**
	 * Whether the states must be rebuilt; called every cycle.
	 */
	public abstract boolean checkForChanges();

	/**
	 * One state per channel; may reuse the current states.
	 */
	protected abstract S[] createStates(int nbChans);

	/**
	 * Called every cycle before the states are (re)built.
	 */
	public void setup(boolean changes) {
	}

	public abstract void process(S state, int chan, Cmplx[] input, Cmplx[] output);

	@Override
	public void cycle() {
		if (in == null) {
			in = AudioMonoWaveBouncelet.findPort(getInputPorts(), InSpectrum.class);
			out = AudioMonoWaveBouncelet.findPort(getOutputPorts(), OutSpectrum.class);
		}
		SpectrumData spectrum = in.read();
		boolean changes = checkForChanges();
		changes |= states == null || states.length != spectrum.nbChannels || nbBins != spectrum.nbBins;
		setup(changes);
		if (changes) {
			states = createStates(spectrum.nbChannels);
			nbBins = spectrum.nbBins;
		}
		out.prepare(spectrum);
		SpectrumData result = out.get();
		for (int chan = 0; chan < spectrum.nbChannels; chan++) {
			process(states[chan], chan, spectrum.data[chan], result.data[chan]);
		}
	}
}
