/*
 * Counterpart of OutSpectrum; IncarnatedBouncelet finds spectrum inputs by this type and feeds
 * each from its own WaveToSpectrum.
 */
package org.welrano.decklight.bouncelets.audio.ports;

import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.ports.InputPort;

/**
 * Input of spectrum blocks.
 */
public class InSpectrum extends InputPort<SpectrumData> {

	public InSpectrum(String name, String description) {
		super(SpectrumData.class, name, description);
	}
}
