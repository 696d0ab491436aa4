package org.welrano.decklight.bouncelets.audio.ports;

import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.HqxMode;
import org.welrano.decklight.ports.OutputPort;

/**
 * Output of spectrum blocks. The port owns its block and reuses it from cycle to cycle.
 */
public class OutSpectrum extends OutputPort<SpectrumData> {

	public OutSpectrum(String name, String description) {
		super(SpectrumData.class, name, description);
	}

	/**
	 * Makes get() a block of the given shape, reallocated only when the channel or bin count
	 * changes (the bins are not cleared), sets layers, mode and windowing (a null windowing keeps
	 * the current one), and marks the port as carrying a new block. Returns true when the block
	 * was reallocated.
	 */
	public boolean prepare(int nbChannels, int nbBins, int nbLayers, HqxMode hqxMode, WindowInfo windowing) {
		boolean changes = value == null || value.nbChannels != nbChannels || value.nbBins != nbBins;
		if (changes) {
			value = new SpectrumData(nbChannels, nbBins, nbLayers, hqxMode);
		}
		value.nbLayers = nbLayers;
		value.hqxMode = hqxMode;
		if (windowing != null) {
			value.windowing = windowing;
		}
		modified = true;
		return changes;
	}

	/**
	 * Same shape, layers, mode and windowing as template.
	 */
	public boolean prepare(SpectrumData template) {
		return prepare(template, template.windowing);
	}

	/**
	 * Same shape, layers and mode as template, with the given windowing (null keeps the current
	 * one).
	 */
	public boolean prepare(SpectrumData template, WindowInfo windowing) {
		return prepare(template.nbChannels, template.nbBins, template.nbLayers, template.hqxMode, windowing);
	}
}
