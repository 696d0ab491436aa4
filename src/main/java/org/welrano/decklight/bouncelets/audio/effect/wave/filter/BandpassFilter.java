/*
 * Band-pass filters each channel of the input with its own FilterEngine state. Strength sets the
 * section count and rebuilds the engines. Moving either edge or changing the type only redesigns
 * the existing engines in setup, so their filter state carries on without a reset.
 */
package org.welrano.decklight.bouncelets.audio.effect.wave.filter;

import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.AudioStateWaveBouncelet;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.ports.InInt;
import org.welrano.decklight.ports.InDouble;
import org.welrano.decklight.ports.InputPort;

/**
 * Butterworth bandpass with one FilterEngine of 2 x strength sections per channel, so its skirts
 * fall as steeply as a LowpassFilter of the same strength. A band whose lower edge is not below
 * its upper edge passes nothing.
 */
public class BandpassFilter extends AudioStateWaveBouncelet<FilterEngine> {

	public InAudio inAudio = new InAudio("in", "Input audio wave");
	public InDouble inLower = new InDouble("lower", "Lower cutoff frequency [Hz]", 300, 1, AudioConfig.MAX_FREQUENCY);
	public InDouble inUpper = new InDouble("upper", "Upper cutoff frequency [Hz]", 3000, 1, AudioConfig.MAX_FREQUENCY);
	/**
	 * Strength 4 gives 8 band sections, the prototype order of an 8th-order low-pass of 4
	 * sections.
	 */
	public InInt inStrength = new InInt("strength", "Filter strength", 4, 1, 10);
	public InputPort<FilterType> inType = new InputPort<>(FilterType.class, "type", "Filter type", FilterType.Butterworth);
	public OutAudio outAudio = new OutAudio("out", "Output audio wave");

	public BandpassFilter() {
		super("audio.effect.wave.filter.bandpass", "Bandpass filter", true);
		inLower.setScaleType(ScaleType.LOG2);
		inUpper.setScaleType(ScaleType.LOG2);
	}

	/**
	 * Each call reads the sample rate and both edges afresh, and an engine of any section count is
	 * redesigned in place.
	 */
	private void init(FilterEngine engine) {
		engine.initButterworthBand(AudioConfig.getSampleRate(), inLower.read(), inUpper.read());
	}

	@Override
	public boolean checkForChanges() {
		// Only the section count needs new engines; edges are applied in setup.
		return inStrength.isModified();
	}

	@Override
	protected FilterEngine[] createStates(int nbChans) {
		FilterEngine[] result = new FilterEngine[nbChans];
		for (int i = 0; i < nbChans; i++) {
			result[i] = new FilterEngine(inStrength.read() * 2);
			init(result[i]);
		}
		return result;
	}

	@Override
	public void setup(boolean changes) {
		// Rebuilt states are designed by createStates.
		if (!changes && (inLower.isModified() || inUpper.isModified() || inType.isModified()))
			for (FilterEngine engine : states)
				init(engine);
	}

	@Override
	public void process(FilterEngine state, float[] input, float[] output) {
		// The engine keeps its own history, so each channel's state must stay with that channel
		// across calls.
		state.process(input, output);
	}
}
