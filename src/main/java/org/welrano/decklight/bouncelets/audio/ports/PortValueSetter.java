package org.welrano.decklight.bouncelets.audio.ports;

import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.WindowType;
import org.welrano.decklight.ports.InputPort;

/**
 * What a preset may set: the bouncelet's own input ports, and the block size, overlap and windows
 * of the Fourier transform the bouncelet works in.
 */
public interface PortValueSetter {

	/** FFT block size of the surrounding Fourier transform. */
	void setBlockSize(PowerOf2 blockSize);

	/** Overlap factor of the surrounding Fourier transform. */
	void setOverlap(PowerOf2 overlap);

	void setAnalysisWindow(WindowType window);

	void setSynthesisWindow(WindowType window);

	<T> void setPortValue(InputPort<T> port, T value);
}
