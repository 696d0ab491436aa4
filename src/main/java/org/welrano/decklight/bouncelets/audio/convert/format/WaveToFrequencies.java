/*
 * Computes short-time magnitude spectra. WaveToWindows cuts the wave into overlapping windowed
 * blocks, and FrequenciesFFT turns each block into its bin magnitudes. The macro reuses the inputs
 * of WaveToWindows as its own and exposes only the magnitudes as output.
 */
package org.welrano.decklight.bouncelets.audio.convert.format;

import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.bouncelets.audio.convert.format.advanced.FrequenciesFFT;
import org.welrano.decklight.macro.Connector;
import org.welrano.decklight.macro.MacroBouncelet;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

/**
 * Short-time magnitude analysis: WaveToWindows (window size "blockSize", "overlap", "window") then
 * FrequenciesFFT, giving blockSize / 2 + 1 magnitudes per channel and hop.
 */
public class WaveToFrequencies extends MacroBouncelet {

	private final WaveToWindows windows = new WaveToWindows();
	private final FrequenciesFFT fft = new FrequenciesFFT();

	private final BounceletBase[] parts = { windows, fft };

	public WaveToFrequencies() {
		super("audio.convert.format.wave2frequencies", "Convert a wave into frequency magnitudes");
	}

	@Override
	public void createInternalConnections(Connector connector) {
		connector.connect(windows.outAudio(), fft.inAudio);
		createDeepInternalConnections(connector, parts);
	}

	@Override
	protected InputPort<?>[] getMacroInputPorts() {
		// Delegates to the inner macro, so any input port added or reordered in WaveToWindows
		// changes this bouncelet's inputs as well.
		return windows.getMacroInputPorts();
	}

	@Override
	protected OutputPort<?>[] getMacroOutputPorts() {
		return new OutputPort<?>[] { fft.outFreqs };
	}

	@Override
	public BounceletBase[] getParts() {
		return getDeepParts(parts);
	}
}
