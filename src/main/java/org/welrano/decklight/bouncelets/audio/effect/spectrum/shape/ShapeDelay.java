/*
 * Delays a frequency shape, bin by bin and channel by channel, by a time given in seconds. Each
 * cycle first makes sure there is one ShapeDelayEngine per channel, with the right bin count and
 * delay length. It then pushes every channel's bins through its engine into the output.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.shape;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.FrequenciesData;
import org.welrano.decklight.bouncelets.audio.ports.InFrequencies;
import org.welrano.decklight.bouncelets.audio.ports.OutFrequencies;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;

/**
 * Generalization of shape engine to multiples channels
 */
public class ShapeDelay extends Bouncelet {

	public InFrequencies inFreqs = new InFrequencies("in", "Source shape");

	public InDouble inDelay = new InDouble("delay", "Delay [s]", 1, 0.01, 10.0);

	public OutFrequencies outFreqs = new OutFrequencies("out", "Delayed shape");

	private int nbBins = 0;

	private ShapeDelayEngine[] engines;

	public ShapeDelay() {
		super("audio.effect.spectrum.shape.shape-delay", "Delay the shape");
		super.setSkillType(SkillType.ADVANCED);
		inDelay.setScaleType(ScaleType.LOG2);
	}

	@Override
	public void cycle() {
		setup();
		process();
	}

	/**
	 * Converts the delay in seconds into a count of frames, where one frame lasts a quarter of
	 * nbFrames samples. For 1024 frames at 44100 Hz a frame is about 0.0058 s, so a 1 s delay
	 * gives 172.3 + 0.5, truncated to 172; anything that rounds to zero becomes 1.
	 */
	private int getLength(FrequenciesData data) {
		double duration = inDelay.read();
		double frameDuration = (double)data.getNbFrames() / AudioConfig.getSampleRate() / 4;
		int length = (int)(duration/frameDuration + 0.5);
		if (length <= 0) {
			length = 1;
		}
		return length;
	}

	private void setup() {
		FrequenciesData data = inFreqs.peek();
		// Engines are rebuilt on the first cycle and whenever the channel or bin count changes,
		// which drops whatever they held; otherwise only a changed delay resizes the existing
		// buffers.
		if ((engines == null) ||
			(engines.length != data.nbChannels) ||
			(data.nbBins != nbBins))
		{
			nbBins = data.nbBins;
			engines = new ShapeDelayEngine[data.nbChannels];
			int length = getLength(data);
			for (int i=0; i<data.nbChannels; i++) {
				engines[i] = new ShapeDelayEngine(data.nbBins, length);
			}
		} else if (inDelay.isModified()) {
			int length = getLength(data);
			for (int i=0; i<engines.length; i++) {
				engines[i].setSize(length);
			}
		}
	}

	private void process() {
		FrequenciesData inData = inFreqs.read();
		outFreqs.prepare(inData.nbChannels, inData.nbBins);
		FrequenciesData outData = outFreqs.get();

		for(int chan=0; chan<inData.nbChannels; chan++) {
			engines[chan].push(inData.data[chan], outData.data[chan]);
		}
	}

}
