/*
 * Shifts the frequencies of each audio channel with its own RingEngine, controlled by the shift
 * input, which ranges from 0 Hz to half of MAX_FREQUENCY on a cube-root scale. createStates builds
 * one engine per channel and gives each one the current shift. setup(boolean) runs the base setup
 * first, then pushes a changed shift to the engines that already exist. process hands the engine
 * an output buffer that already holds the input, and the engine transforms that buffer in place.
 */
package org.welrano.decklight.bouncelets.audio.effect.wave.pitch;

import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.AudioStateWaveBouncelet;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;

public class RingModulation extends AudioStateWaveBouncelet<RingEngine> {

	/** in channel */
	public InAudio inAudio = new InAudio("in", "Input Audio Wave");

	/** shift amount [Hz] */
	public InDouble inShift = new InDouble("shift", "frequency shift [Hz]", 0.0, 0.0, AudioConfig.MAX_FREQUENCY / 2.0);

	/** audio output */
	public OutAudio outAudio = new OutAudio("out", "Output Audio wave");

	public RingModulation() {
		super("audio.effect.wave.pitch.ring", "Ring modulation", true);

		super.setSkillType(SkillType.SIMPLIFIED);
		inShift.setScaleType(ScaleType.CUBEROOT);
		inShift.setSkillType(SkillType.SIMPLIFIED);
	}

	@Override
	public boolean checkForChanges() {
		return false;
	}

	@Override
	protected RingEngine[] createStates(int nbChans) {
		RingEngine[] result = new RingEngine[nbChans];
		double shift = inShift.read().doubleValue();
		for (int i = 0; i < nbChans; i++) {
			result[i] = new RingEngine(AudioConfig.getSampleRate());
			setup(result[i], shift);
		}
		return result;
	}

	@Override
	public void setup(boolean changes) {
		super.setup(changes);
		// states is still null until the base class has created the engines, so a shift change
		// before then is not applied here; createStates reads the shift itself when it builds
		// them.
		if (inShift.isModified() && states != null) {
			double shift = inShift.read().doubleValue();
			for (int i = 0; i < states.length; i++) {
				setup(states[i], shift);
			}
			return;
		}
	}

	private void setup(RingEngine engine, double shift) {
		engine.setShift(shift);
	}

	/**
	 * When the buffers are separate arrays, the input is copied first, because apply only receives
	 * the output buffer and works on it in place.
	 */
	@Override
	public void process(RingEngine state, float[] input, float[] output) {
		// Copy buffer to output
		if (input != output) System.arraycopy(input, 0, output, 0, input.length);
		// Delegate to the engine
		state.apply(output);
	}

}
