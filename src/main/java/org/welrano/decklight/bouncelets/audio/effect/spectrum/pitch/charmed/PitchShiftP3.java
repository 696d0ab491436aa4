package org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.charmed;

import java.util.Arrays;

import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.AudioStateWaveBouncelet;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.P1Engine;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;

/**
 * Wave-in, wave-out pitch shifter built on P1Engine: each channel's spectrum (2048-sample Hann
 * windows, overlap 4) is split into NB_BANDS logarithmic bands between 40 Hz and 16 kHz, the first
 * and last widened down to 0 Hz and up to Nyquist, and each band is moved by the frequency shift
 * that takes its center to ratio times the center. The engine works hop by hop, so samples are
 * passed through a one-hop buffer: any block size is accepted, at a latency of one hop plus the
 * engine's own.
 */
public class PitchShiftP3 extends AudioStateWaveBouncelet<PitchShiftP3.State> {

	private static final int NB_BANDS = 48;
	private static final int BLOCK_SIZE = 2048;
	private static final int OVERLAP = 4;
	private static final int HOP = BLOCK_SIZE / OVERLAP;

	/**
	 * One channel: its engine, the hop being filled and the hop being played.
	 */
	public static class State {
		final P1Engine engine = new P1Engine(NB_BANDS, BLOCK_SIZE, OVERLAP, AudioConfig.getSampleRate(), 40, 16000);
		final float[] inHop = new float[HOP];
		final float[] outHop = new float[HOP];
		int fill;
	}

	public InAudio inAudio = new InAudio("in", "Input audio wave");
	public InDouble inRatio = new InDouble("ratio", "Ratio between the desired and the original pitch", 1, 0.25, 4);
	public OutAudio outAudio = new OutAudio("out", "Output audio wave");

	public PitchShiftP3() {
		super("audio.effect.fourier.pitch.charmed.pitchshift-p3", "Change the pitch without affecting the speed", true);
		super.setSkillType(SkillType.ADVANCED);
		inRatio.setScaleType(ScaleType.LOG2);
		inRatio.setSkillType(SkillType.SIMPLIFIED);
	}

	@Override
	public boolean checkForChanges() {
		// A new ratio is passed to the live engines in setup; only the channel count rebuilds them.
		return false;
	}

	@Override
	public void setup(boolean changes) {
		super.setup(changes);
		if (inRatio.isModified() && states != null) {
			for (State state : states)
				state.engine.setRatio(inRatio.read());
		}
	}

	@Override
	protected State[] createStates(int nbChans) {
		State[] result = new State[nbChans];
		for (int i = 0; i < nbChans; i++) {
			result[i] = new State();
			result[i].engine.setRatio(inRatio.read());
		}
		return result;
	}

	@Override
	public void process(State state, float[] input, float[] output) {
		for (int i = 0; i < input.length; i++) {
			state.inHop[state.fill] = input[i];
			output[i] = state.outHop[state.fill];
			if (++state.fill == HOP) {
				// The engine adds its result, so the played hop is cleared first.
				Arrays.fill(state.outHop, 0f);
				state.engine.processAdd(state.inHop, state.outHop);
				state.fill = 0;
			}
		}
	}

	@Override
	public int getLatency() {
		// One hop of buffering plus the engine's block - hop.
		return BLOCK_SIZE;
	}
}
