/*
 * Splits each input channel into low, middle and high outputs of the same shape, using one
 * DjEngine per channel. cycle runs setup and then process. setup refreshes the cached linear band
 * levels and rebuilds the engines when needed. process prepares the three outputs and has each
 * engine fill them. The engines array and the three level fields persist between cycles.
 */
package org.welrano.decklight.bouncelets.audio.effect.wave.filter.flow;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.AudioMath;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.effect.wave.filter.DjEngine;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;

/**
 * Splits audio in three bands, low, middle and high.
 *
 */
public class DjSplitter extends Bouncelet {

	public InAudio inAudio = new InAudio("in", "Audio input wave");

	public InDouble inLow = new InDouble("level.low", "Low band level [dB]", 0, -100, 20);
	public InDouble inMid = new InDouble("level.mid", "Middle band level [dB]", 0, -100, 20);
	public InDouble inHigh = new InDouble("level.high", "High band level [dB]", 0, -100, 20);

	public InDouble inLowCut = new InDouble("cut.low", "Lowpass cutoff frequency", 600, 1, AudioConfig.MAX_FREQUENCY);
	public InDouble inHighCut = new InDouble("cut.high", "Highpass cutoff frequency", 2000, 1, AudioConfig.MAX_FREQUENCY);

	public OutAudio outLow = new OutAudio("out.low", "Low frequencies");
	public OutAudio outMid = new OutAudio("out.mid", "Middle frequencies");
	public OutAudio outHigh = new OutAudio("out.high", "High frequencies");

	/**
	 * These are linear levels converted from the dB inputs. Each is recomputed only when its input
	 * reports a modification.
	 */
	private double lowLevel;
	private double midLevel;
	private double highLevel;

	private DjEngine[] engines;

	public DjSplitter() {

		super("audio.effect.wave.filter.flow.djsplit", "Split audio into low, medium and high frequencies");

		super.setSkillType(SkillType.ADVANCED);

		inLowCut.setScaleType(ScaleType.LOG2);
		inHighCut.setScaleType(ScaleType.LOG2);
	}

	@Override
	public void cycle() {

		setup();
		process();
	}

	private void setup() {

		if (inLow.isModified())
			lowLevel = AudioMath.dbToLevel(inLow.read());

		if (inMid.isModified())
			midLevel = AudioMath.dbToLevel(inMid.read());

		if (inHigh.isModified())
			highLevel = AudioMath.dbToLevel(inHigh.read());

		// peek supplies the channel count here, while the actual read happens in process.
		WaveData input = inAudio.peek();

		// A rebuild replaces every engine with a new one built from both cutoffs, even when only
		// one cutoff or the channel count changed.
		if (engines == null || engines.length != input.nbChannels || inLowCut.isModified() || inHighCut.isModified()) {

			engines = new DjEngine[input.nbChannels];

			for (int i = 0; i < engines.length; ++i)
				engines[i] = new DjEngine(inLowCut.read(), inHighCut.read());
		}
	}

	private void process() {

		WaveData wave = inAudio.read();

		// All three outputs copy the input's channel count, frame count and windowing, so index
		// chan is valid in each of them.
		outLow.prepare(wave.nbChannels, wave.nbFrames, wave.windowing);
		outMid.prepare(wave.nbChannels, wave.nbFrames, wave.windowing);
		outHigh.prepare(wave.nbChannels, wave.nbFrames, wave.windowing);

		WaveData lowWave = outLow.get();
		WaveData midWave = outMid.get();
		WaveData highWave = outHigh.get();

		for (int chan = 0; chan < wave.nbChannels; ++chan) {

			float[] input = wave.data[chan];

			float[] low = lowWave.data[chan];
			float[] mid = midWave.data[chan];
			float[] high = highWave.data[chan];

			// Levels are pushed into each engine on every cycle, narrowed to float, because setup
			// does not give them to newly built engines.
			DjEngine engine = engines[chan];

			engine.setLowLevel((float) lowLevel);
			engine.setMidLevel((float) midLevel);
			engine.setHighLevel((float) highLevel);

			engine.split(input, low, mid, high);
		}
	}
}
