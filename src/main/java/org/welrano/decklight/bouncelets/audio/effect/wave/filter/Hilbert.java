package org.welrano.decklight.bouncelets.audio.effect.wave.filter;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;

/**
 * Hilbert transform with the IIR HilbertEngine, one per channel and without latency: out0 and
 * out1 carry the input (all-pass filtered) at 0° and 90°.
 */
public class Hilbert extends Bouncelet {

	public InAudio inAudio = new InAudio("in", "Input audio wave");
	public OutAudio outAudio1 = new OutAudio("out0", "Output audio wave 0°");
	public OutAudio outAudio2 = new OutAudio("out1", "Output audio wave 90°");

	private HilbertEngine[] engines;

	public Hilbert() {
		super("audio.effect.wave.filter.hilbert", "Hilbert Transform using IIR filter");
	}

	@Override
	public void cycle() {
		WaveData inWave = inAudio.read();
		// Engines are replaced only when the channel count changes.
		if (engines == null || engines.length != inWave.nbChannels) {
			engines = new HilbertEngine[inWave.nbChannels];
			for (int i = 0; i < engines.length; i++)
				engines[i] = new HilbertEngine(AudioConfig.getSampleRate());
		}
		outAudio1.prepare(inWave.nbChannels, inWave.nbFrames, inWave.windowing);
		outAudio2.prepare(inWave.nbChannels, inWave.nbFrames, inWave.windowing);
		WaveData outWave1 = outAudio1.get();
		WaveData outWave2 = outAudio2.get();
		for (int chan = 0; chan < inWave.nbChannels; chan++) {
			// The engine's second output leads its first by 90°, so it is the 0° one here.
			engines[chan].process(inWave.data[chan], outWave2.data[chan], outWave1.data[chan]);
		}
	}
}
