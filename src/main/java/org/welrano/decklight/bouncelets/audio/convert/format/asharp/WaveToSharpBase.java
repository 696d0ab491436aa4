/*
 * Analyses each audio channel into several spectral layers per frame, using the layout of the
 * selected HqxMode. Before each frame, setup peeks at the input and rebuilds the Fork, the
 * per-channel, per-layer Spoons and a Hann output window when the channel count or mode changes.
 * process then splits the frame through the Fork and runs each layer's chunk through its Spoon. It
 * writes the results as channel-major, layer-minor spectrum channels.
 */
package org.welrano.decklight.bouncelets.audio.convert.format.asharp;

import org.welrano.common.dsp.Windows;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.ports.InputPort;

public class WaveToSharpBase extends Bouncelet {

	public InAudio inAudio = new InAudio("in","Input audio wave");
	
	/**
	 * When nothing else is supplied, the mode defaults to TRIPLE_HIGH.
	 */
	public InputPort<HqxMode> inMode = new InputPort<HqxMode>(HqxMode.class, "mode", "Mode", HqxMode.TRIPLE_HIGH);
	
	public OutSpectrum outSpectrum = new OutSpectrum("out","Output audio spectrum");
	
	private int nbLayers;
	private int nbBins;
	private HqxMode hqxMode;
	private Fork fork;
	private Spoon[][] spoons;
	private WindowInfo windowing;
	
	public WaveToSharpBase() {
		super("audio.convert.format.wave2sharp", "Internal");
	}
	
	@Override
	protected void reset() {
		super.reset();
		fork = null;
		spoons = null;
	}
	
	@Override
	public void cycle() {
		setup();
		process();
	}
	
	private void setup() {
		WaveData i = inAudio.peek();
		// A changed mode is read here, which also consumes its modified state; a new channel count
		// alone reuses the current mode.
		if (fork == null || fork.getNbChans() != i.nbChannels || inMode.isModified()) {
			hqxMode = inMode.read();
			SharpInfo info = hqxMode.getInfo();
			nbLayers = info.nbLayers;
			nbBins = (info.blockSize / 2 + 1);
			float[] coefs = new float[info.blockSize];
			Windows.fillWindow(coefs, coefs.length, Windows.HannCoefs);
			// The window carries a full Hann of blockSize points and the overlap ratio; for
			// example, 4096/1024 gives 4.
			windowing = new WindowInfo(coefs, PowerOf2.fromInt(info.blockSize / info.shiftSize));
			fork = new Fork(i.nbChannels, info);
			spoons = new Spoon[i.nbChannels][nbLayers];
			for (int chan=0; chan<i.nbChannels; chan++) {
				for (int layer=0; layer<info.nbLayers; layer++) {
					spoons[chan][layer] = new Spoon(info.blockSize, info.shiftSize, info.layerInfo[layer].analysisShrink, info.layerInfo[layer].enableEnergyCorrection);
				}
			}
		}
	}
	
	private void process() {
		WaveData i = inAudio.read();
		// There is one output channel per audio channel and layer, which matches the chan *
		// nbLayers + layer lookup on the synthesis side.
		outSpectrum.prepare(i.nbChannels * nbLayers, nbBins, nbLayers, hqxMode, windowing);
		SpectrumData wb = outSpectrum.get();
		wb.nbLayers = nbLayers;
		int outIndex = 0; 
		// The Fork must process the whole frame before any of its per-layer outputs is read below.
		fork.process(i.data);
		for (int chan=0; chan<i.nbChannels; chan++) {
			Spoon[] s = spoons[chan];
			for (int j=0; j<nbLayers; j++) {
				s[j].process(fork.getOutput(j, chan), wb.data[outIndex++]);
			}
		}
		// Window change has been passed on
		windowing.setWindowModified(false);
	}
	
	@Override
	public int getLatency() {
		// This assumes setup has already run; fork and spoons are null after reset.
		return fork.getSampleLatency() + spoons[0][0].getSampleLatency();
	}
	
}
