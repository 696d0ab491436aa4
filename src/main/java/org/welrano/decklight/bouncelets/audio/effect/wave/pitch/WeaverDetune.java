/*
 * Detunes each channel with its own WeaverEngine, which is sized to the frame count of the
 * incoming wave and filters with strength STRENGTH. Each engine gets the current shift when it is
 * created. setup(boolean) runs the base setup first, then sends a changed shift to the existing
 * engines. process passes the buffers and the filter flag straight to the engine.
 */
package org.welrano.decklight.bouncelets.audio.effect.wave.pitch;

import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.AudioStateWaveBouncelet;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InBoolean;
import org.welrano.decklight.ports.InDouble;

public class WeaverDetune extends AudioStateWaveBouncelet<WeaverEngine> {

	/**
	 * The engine uses this value as the order of both of its low-pass filters and twice this value
	 * for its band-pass pre-filter.
	 */
	private static final int STRENGTH = 5;

	/** in channel */
	public InAudio inAudio = new InAudio("in", "Input Audio Wave");

	/** shift amount [Hz] */
	public InDouble inShift = new InDouble("shift", "Frequency shift amount [Hz]", 0.0, 0.0, AudioConfig.MAX_FREQUENCY / 4.0);

	/** filter input wave */
	public InBoolean inFilter = new InBoolean("filter", "Filter wrapped frequencies", true);

	/** audio output */
	public OutAudio outAudio = new OutAudio("out", "Output Audio wave");

	public WeaverDetune() {
		super("audio.effect.wave.pitch.weaver-detune", "Detune by shifting the frequencies both up and down", true);

		super.setSkillType(SkillType.ADVANCED);
		inShift.setScaleType(ScaleType.CUBEROOT);
		inShift.setSkillType(SkillType.SIMPLIFIED);
	}

	@Override
	public boolean checkForChanges() {
		return false;
	}

	@Override
	protected WeaverEngine[] createStates(int nbChans) {
		// Only nbFrames is used from this wave, because the engine rejects any buffer whose length
		// differs from the size it was built with.
		WaveData wave = inAudio.peek();

		WeaverEngine[] result = new WeaverEngine[nbChans];
		double shift = inShift.read().doubleValue();
		for (int i = 0; i < nbChans; i++) {
			result[i] = new WeaverEngine(AudioConfig.getSampleRate(), wave.nbFrames, STRENGTH);
			setup(result[i], shift);
		}
		return result;
	}

	@Override
	public void setup(boolean changes) {
		super.setup(changes);
		// Engines exist only after createStates has run, so the null check skips shift changes
		// that arrive before that point.
		if (inShift.isModified() && states != null) {
			double shift = inShift.read().doubleValue();
			for (int i = 0; i < states.length; i++) {
				setup(states[i], shift);
			}
			return;
		}
	}

	private void setup(WeaverEngine engine, double shift) {
		engine.setShift(shift);
	}

	@Override
	public void process(WeaverEngine state, float[] input, float[] output) {
		// The filter flag is read on every call, so toggling it takes effect on the next buffer
		// without rebuilding the engines.
		state.process(input, output, inFilter.read().booleanValue());
	}

}
