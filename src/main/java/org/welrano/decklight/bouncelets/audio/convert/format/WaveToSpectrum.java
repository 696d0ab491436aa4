/*
 * Computes short-time complex spectra by chaining two parts. WaveToWindows re-blocks the wave to
 * the hop and emits one windowed block per hop, and ForwardFFT transforms each block. The inputs
 * are the audio, window size, overlap and window type of the inner WaveToWindows; the only output
 * is the spectrum of the FFT part.
 */
package org.welrano.decklight.bouncelets.audio.convert.format;

import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.bouncelets.audio.convert.format.advanced.ForwardFFT;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.InPowerOf2;
import org.welrano.decklight.bouncelets.audio.ports.InWindowType;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.macro.Connector;
import org.welrano.decklight.macro.MacroBouncelet;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

/**
 * Short-time Fourier analysis: WaveToWindows (window size "blockSize", default 2048, "overlap",
 * default 4, analysis "window", default Hann) then ForwardFFT. Each spectrum carries its window
 * and overlapping, which SpectrumToWave uses to resynthesize.
 */
public class WaveToSpectrum extends MacroBouncelet {

	private final WaveToWindows windows = new WaveToWindows();
	private final ForwardFFT fft = new ForwardFFT();

	private final BounceletBase[] parts = { windows, fft };

	public WaveToSpectrum() {
		super("audio.convert.format.wave2spectrum", "Convert a wave into a spectrum");
	}

	@Override
	public void createInternalConnections(Connector connector) {
		// The windowed blocks, not the raw wave, feed the FFT; without this link ForwardFFT has no
		// input.
		connector.connect(windows.outAudio(), fft.inAudio);
		createDeepInternalConnections(connector, parts);
	}

	public InAudio inAudio() {
		return windows.inAudio();
	}

	public OutSpectrum outSpectrum() {
		// ForwardFFT's spectrum output is its field outAudio, typed OutSpectrum; this accessor
		// gives it the clearer name.
		return fft.outAudio;
	}

	public InPowerOf2 inWindowSize() {
		return windows.inWindowSize();
	}

	public InPowerOf2 inOverlap() {
		return windows.inOverlap();
	}

	public InWindowType inWindowType() {
		return windows.inWindowType();
	}

	@Override
	protected InputPort<?>[] getMacroInputPorts() {
		return new InputPort<?>[] { inAudio(), inWindowSize(), inOverlap(), inWindowType() };
	}

	@Override
	protected OutputPort<?>[] getMacroOutputPorts() {
		// The same port that outSpectrum() returns.
		return new OutputPort<?>[] { fft.outAudio };
	}

	@Override
	public BounceletBase[] getParts() {
		return getDeepParts(parts);
	}
}
