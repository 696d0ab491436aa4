/*
 * Exposes PitchShiftRollersEngine as a multi-channel audio bouncelet. Each channel gets its own
 * engine, built from the ratio, the band count and the minimum band width. Each block is handed to
 * the engines one channel at a time.
 */
package org.welrano.decklight.bouncelets.audio.effect.wave.pitch;

import org.welrano.decklight.bouncelets.audio.base.AudioStateWaveBouncelet;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;
import org.welrano.decklight.ports.InInt;

/**
 * Pitch shifting with filter banks and individual detuners.
 */
public class PitchShiftRollers extends AudioStateWaveBouncelet<PitchShiftRollersEngine> {
	public InAudio inAudio = new InAudio("in", "Input Audio Wave");
	public InDouble inRatio = new InDouble("ratio", "Ratio between desired and original pitches", 1.0, 0.5, 2.0);
	/**
	 * This value becomes the number of bands in each of the engine's filter banks, between 30 and
	 * 200.
	 */
	public InInt inQuality = new InInt("resolution", "Tuning resolution", 100, 30, 200);
	public InDouble inMinBandWidth = new InDouble("minwidth", "Minimum bandwidth (time vs frequency resolution)", 50.0, 1.0,
			100.0);
	public OutAudio outAudio = new OutAudio("out", "Output Audio wave");

	public PitchShiftRollers() {
		super("audio.effect.wave.pitch.pitchshift-rollers", "Change the musical pitch without affecting the speed");
		super.setSkillType(SkillType.SIMPLIFIED);
		inRatio.setSkillType(SkillType.SIMPLIFIED);
		inRatio.setScaleType(ScaleType.LOG2);
		inQuality.setSkillType(SkillType.ADVANCED);
		inMinBandWidth.setSkillType(SkillType.ADVANCED);
		inMinBandWidth.setScaleType(ScaleType.LINEAR);
	}

	@Override
	public boolean checkForChanges() {
		// All three values are fixed inside an engine when it is constructed, so a change to any
		// of them calls for new engines.
		return inRatio.isModified() || inQuality.isModified() || inMinBandWidth.isModified();
	}

	@Override
	protected PitchShiftRollersEngine[] createStates(int nbChans) {
		// The input is peeked rather than read, which takes the frame count so each engine's
		// internal buffers match the block length.
		WaveData wave = inAudio.peek();
		double ratio = inRatio.read();
		PitchShiftRollersEngine[] engines = new PitchShiftRollersEngine[nbChans];
		for (int i = 0; i < nbChans; i++) {
			// Analysis strength 4 gives every band four cascaded Butterworth filters in each of
			// the engine's two banks.
			engines[i] = new PitchShiftRollersEngine(wave.nbFrames, ratio, inQuality.read(), 4, inMinBandWidth.read());
		}
		return engines;
	}

	@Override
	public void process(PitchShiftRollersEngine state, float[] input, float[] output) {
		// The engine refuses to work with the same array as input and output, and it adds noise
		// into input.
		state.process(input, output);
	}
}
