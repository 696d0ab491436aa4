/*
 * Resynthesizes a wave from spectra by chaining two inner bouncelets. BackwardFFT turns each
 * spectrum into a time block, and WindowsToWave overlap-adds those blocks and re-blocks them to
 * the output size. The macro exposes the spectrum input of the first part, and the block-size
 * input, window input and audio output of the second, so callers see a single bouncelet.
 */
package org.welrano.decklight.bouncelets.audio.convert.format;

import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.bouncelets.audio.convert.format.advanced.BackwardFFT;
import org.welrano.decklight.bouncelets.audio.ports.InPowerOf2;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.InWindowType;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.macro.Connector;
import org.welrano.decklight.macro.MacroBouncelet;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

/**
 * Inverse of WaveToSpectrum: BackwardFFT then WindowsToWave, which overlap-adds with the
 * "postWindow" (default Hann) and re-blocks to the output "blockSize" (default: the configured
 * audio block size).
 */
public class SpectrumToWave extends MacroBouncelet {

	private final BackwardFFT fft = new BackwardFFT();
	private final WindowsToWave windows = new WindowsToWave();

	/**
	 * Listed in signal order; the same array feeds the internal connection setup and getDeepParts.
	 */
	private final BounceletBase[] parts = { fft, windows };

	public SpectrumToWave() {
		super("audio.convert.format.spectrum2wave", "Convert a spectrum into a wave");
	}

	@Override
	public void createInternalConnections(Connector connector) {
		connector.connect(fft.outAudio, windows.inAudio());
		createDeepInternalConnections(connector, parts);
	}

	public InSpectrum inSpectrum() {
		return fft.inSpectrum;
	}

	public OutAudio outAudio() {
		return windows.outAudio();
	}

	public InPowerOf2 inBlockSize() {
		return windows.inBlockSize();
	}

	public InWindowType inWindow() {
		return windows.inWindow();
	}

	@Override
	protected InputPort<?>[] getMacroInputPorts() {
		// The macro's inputs are listed in this order: spectrum first, then block size, then
		// window.
		return new InputPort<?>[] { fft.inSpectrum, inBlockSize(), inWindow() };
	}

	@Override
	protected OutputPort<?>[] getMacroOutputPorts() {
		return new OutputPort<?>[] { outAudio() };
	}

	@Override
	public BounceletBase[] getParts() {
		return getDeepParts(parts);
	}
}
