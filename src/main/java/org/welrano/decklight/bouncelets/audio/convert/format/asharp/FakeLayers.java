/*
 * Turns a plain spectrum into the layered layout of the selected mode by giving each layer a copy
 * of every input channel scaled by 1 / nbLayers, so the layers sum back to the input. Output
 * channels are grouped per source channel: with three layers, outputs 0 to 2 come from input 0 and
 * outputs 3 to 5 from input 1.
 */
package org.welrano.decklight.bouncelets.audio.convert.format.asharp;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.ports.InputPort;

/**
 * Fakes layers by copying the input spectrum into each layer, scaled by
 * 1/nbLayers.
 * 
 * 
 */
public class FakeLayers extends Bouncelet {
	// Audio ports
	public InSpectrum inAudio = new InSpectrum("in", "Input Audio Spectrum");
	public InputPort<HqxMode> inMode = new InputPort<HqxMode>(HqxMode.class,
			"mode", "Mode", HqxMode.TRIPLE_HIGH);
	public OutSpectrum outAudio = new OutSpectrum("out",
			"Output Audio Spectrum");

	// Process data
	private HqxMode mode;
	private SharpInfo sharpInfo;

	// Other members
	public FakeLayers() {
		super("audio.convert.format.asharp.fakelayers",
				"Convert spectrum to faked layered spectrum");
	}

	@Override
	public void cycle() {
		// Mode and its info are refreshed only when the port reports a change; otherwise the
		// values from an earlier cycle are kept.
		if (inMode.isModified()) {
			mode = inMode.read();
			sharpInfo = mode.getInfo();
		}

		int nbLayers = sharpInfo.nbLayers;

		SpectrumData input = inAudio.read();
		outAudio.prepare(input.nbChannels * nbLayers, input.nbBins, nbLayers,
				mode, input.windowing);
		SpectrumData output = outAudio.get();

		float correction = 1f / nbLayers;
		for (int dstChan = 0; dstChan < output.nbChannels; dstChan++) {
			int srcChan = dstChan / nbLayers;
			for (int i = 0; i < output.nbBins; i++) {
				output.data[dstChan][i].set(input.data[srcChan][i].re
						* correction, input.data[srcChan][i].im * correction);
			}
		}
	}
}
