package org.welrano.decklight.bouncelets.audio.ports;

import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.WindowType;
import org.welrano.decklight.ports.InputPort;

/**
 * Input choosing a preset of the owning bouncelet (type B). Writing a preset applies it to the
 * owner: its input ports are written at once; the preset's block size, overlap and windows are
 * ignored.
 */
public class InSpectrumPreset<B, P extends Enum<P> & Presetter<B>> extends InputPort<P> {

	/** Writes the ports directly and ignores the spectrum settings. */
	private static final PortValueSetter DIRECT = new PortValueSetter() {
		@Override
		public void setBlockSize(PowerOf2 blockSize) {
		}

		@Override
		public void setOverlap(PowerOf2 overlap) {
		}

		@Override
		public void setAnalysisWindow(WindowType window) {
		}

		@Override
		public void setSynthesisWindow(WindowType window) {
		}

		@Override
		public <T> void setPortValue(InputPort<T> port, T value) {
			port.write(value);
		}
	};

	public InSpectrumPreset(Class<P> presetClass, String name, String description, P defaultValue) {
		super(presetClass, name, description, defaultValue);
	}

	/**
	 * Sets the preset and, once the port belongs to a bouncelet, applies it.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void write(P preset) {
		super.write(preset);
		if (preset != null && getBouncelet() != null) {
			preset.apply((B) getBouncelet(), DIRECT);
		}
	}
}
