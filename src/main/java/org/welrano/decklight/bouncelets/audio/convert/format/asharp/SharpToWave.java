/*
 * Rebuilds audio from a layered spectrum. For each output channel, it feeds every layer's bins to
 * its own Cup and collects the result into one sample buffer. Before reading each frame, setup
 * peeks at the input and recreates all Cups whenever the channel count, layer count, mode or sizes
 * change. It then takes the layout from the mode's SharpInfo.
 */
package org.welrano.decklight.bouncelets.audio.convert.format.asharp;

import java.util.Arrays;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.SkillType;

public class SharpToWave extends Bouncelet {
	
	public InSpectrum inSpectrum = new InSpectrum("in","Input audio spectrum");
	
	public OutAudio outAudio = new OutAudio("out","Output audio wave");
	
	/**
	 * The array is indexed [audio channel][layer]. reset sets it to null so the next cycle
	 * rebuilds it.
	 */
	private Cup[][] cups;
	private WindowInfo windowing;
	private int nbLayers;
	private HqxMode hqxMode;
	private int shiftSize;
	private int blockSize;
	
	public SharpToWave() {
		super("audio.convert.format.sharp2wave", "Sharp to wave");
		super.setSkillType(SkillType.ADVANCED);
	}
	
	@Override
	protected void reset() {
		super.reset();
		cups = null;
	}
	
	@Override
	public void cycle() {
		setup();
		process();
	}
	
	private void setup() {
		SpectrumData i = inSpectrum.peek();
		if (cups == null || cups.length != i.audioChannels() || cups[0].length != i.nbLayers
				|| hqxMode != i.hqxMode || shiftSize != i.getShiftSize() || blockSize != i.getNbFrames()) {
			hqxMode = i.hqxMode;
			SharpInfo info = hqxMode.getInfo();
			windowing = WindowInfo.noWindow(info.shiftSize);
			nbLayers = info.nbLayers;
			shiftSize = info.shiftSize;
			blockSize = info.blockSize;
			cups = new Cup[i.audioChannels()][info.nbLayers];
			for (int chan=0; chan<cups.length; chan++) {
				for (int layer=0; layer<info.nbLayers; layer++) {
					cups[chan][layer] = new Cup(info.blockSize, info.shiftSize, info.layerInfo[layer].analysisShrink, info.layerInfo[layer].synthesisShrink, info.layerInfo[layer].enableEnergyCorrection);
				}
			}
		}
		// The layer count from the mode is written back onto the peeked input frame before process
		// reads it.
		i.nbLayers = nbLayers;
	}
	
	private void process() {
		SpectrumData i = inSpectrum.read();
		
		// Input channels are grouped by layer, so the audio channel count is the input count
		// divided by nbLayers, with shiftSize samples per frame.
		outAudio.prepare(i.nbChannels / nbLayers, shiftSize, windowing);
		WaveData o = outAudio.get();
		for (int chan=0; chan<o.nbChannels; chan++) {
			float[] out = o.data[chan];
			// All layers of a channel write into the same buffer, which is cleared first.
			Arrays.fill(out, 0);
			for (int layer=0; layer<nbLayers; layer++) {
				// The layers of a channel are contiguous; for example, with 3 layers, audio
				// channel 1 reads input channels 3, 4 and 5.
				int inChan = chan * nbLayers + layer;
				Cmplx[] data = i.data[inChan];
				cups[chan][layer].processAdd(data, out);
			}
		}
	}

}
