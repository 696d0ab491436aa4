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
 * Butterworth lowpass with one FilterEngine of strength sections (order 2 x strength) per channel.
 * A new cutoff re-designs the running engines; a new strength rebuilds them.
 */
public class LowpassFilter extends AudioStateWaveBouncelet<FilterEngine> {

	public InAudio inAudio = new InAudio("in", "Input audio wave");
	public InDouble inFrequency = new InDouble("frequency", "Cutoff frequency [Hz]", 1000, 1, AudioConfig.MAX_FREQUENCY);
	public InInt inStrength = new InInt("strength", "Filter strength", 4, 1, 10);
	public InputPort<FilterType> inType = new InputPort<>(FilterType.class, "type", "Filter type", FilterType.Butterworth);
	public OutAudio outAudio = new OutAudio("out", "Output audio wave");

	public LowpassFilter() {
		this("audio.effect.wave.filter.lowpass", "Lowpass filter");
	}

	protected LowpassFilter(String name, String description) {
		super(name, description, true);
		inFrequency.setScaleType(ScaleType.LOG2);
	}

	/**
	 * Designs the engine from the current cutoff. Butterworth is the only filter type.
	 */
	protected void init(FilterEngine engine) {
		engine.initButterworthLow(AudioConfig.getSampleRate(), inFrequency.read());
	}

	@Override
	public boolean checkForChanges() {
		return inStrength.isModified();
	}

	@Override
	protected FilterEngine[] createStates(int nbChans) {
		FilterEngine[] result = new FilterEngine[nbChans];
		for (int i = 0; i < nbChans; i++) {
			result[i] = new FilterEngine(inStrength.read());
			init(result[i]);
		}
		return result;
	}

	@Override
	public void setup(boolean changes) {
		// Rebuilt states are designed by createStates.
		if (!changes && (inFrequency.isModified() || inType.isModified()))
			for (FilterEngine engine : states)
				init(engine);
	}

	@Override
	public void process(FilterEngine state, float[] input, float[] output) {
		state.processButter(input, output);
	}
}
