package org.welrano.decklight.bouncelets.audio.effect.wave.pitch;

import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.AudioStateWaveBouncelet;
import org.welrano.decklight.bouncelets.audio.effect.wave.filter.FilterEngine;
import org.welrano.decklight.bouncelets.audio.effect.wave.filter.HilbertEngine;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InBoolean;
import org.welrano.decklight.ports.InDouble;

/**
 * Frequency shifter: every frequency moves by the signed shift (Hz). Per channel, an optional
 * band-pass takes out what the shift would wrap (as in WeaverEngine), a HilbertEngine gives the
 * quadrature pair and a DetuneEngine shifts it.
 */
public class Detune extends AudioStateWaveBouncelet<Detune.Channel> {

	/** Strength of the wrap filter, a band-pass of twice as many sections. */
	private static final int STRENGTH = 5;

	static class Channel {
		final HilbertEngine hilbert = new HilbertEngine(AudioConfig.getSampleRate());
		final DetuneEngine detune = new DetuneEngine(AudioConfig.getSampleRate(), 0, 0);
		final FilterEngine filter = new FilterEngine(STRENGTH * 2);
	}

	public InAudio inAudio = new InAudio("in", "Input Audio Wave");

	/** shift amount [Hz] */
	public InDouble inShift = new InDouble("shift", "Frequency shift amount [Hz]", 0.0, -AudioConfig.MAX_FREQUENCY / 2.0, AudioConfig.MAX_FREQUENCY / 2.0);

	/** filter input wave */
	public InBoolean inFilter = new InBoolean("filter", "Filter wrapped frequencies", true);

	public OutAudio outAudio = new OutAudio("out", "Output Audio wave");

	/** Quadrature pair of one channel, reused for every channel. */
	private float[] bufferA = new float[0], bufferB = bufferA;

	public Detune() {
		super("audio.effect.wave.pitch.detune", "Detune by shifting the frequencies up or down", true);

		inShift.setScaleType(ScaleType.CUBEROOT);
		inShift.setSkillType(SkillType.SIMPLIFIED);
	}

	@Override
	public boolean checkForChanges() {
		return false;
	}

	@Override
	protected Channel[] createStates(int nbChans) {
		Channel[] result = new Channel[nbChans];
		for (int i = 0; i < nbChans; i++) {
			result[i] = new Channel();
			setShift(result[i]);
		}
		return result;
	}

	@Override
	public void setup(boolean changes) {
		if (inShift.isModified() && states != null)
			for (Channel state : states)
				setShift(state);
	}

	private void setShift(Channel state) {
		double shift = inShift.read();
		state.detune.setShift(shift);
		// Content below |shift| or above the Nyquist frequency less |shift| would wrap.
		state.filter.initButterworthBand(AudioConfig.getSampleRate(), 15 + Math.abs(shift), AudioConfig.getSampleRate() / 2.0 - Math.abs(shift));
	}

	@Override
	public void process(Channel state, float[] input, float[] output) {
		if (bufferA.length != input.length) {
			bufferA = new float[input.length];
			bufferB = new float[input.length];
		}
		// The filter flag is read on every buffer, so toggling it needs no state rebuild.
		if (inFilter.read()) {
			state.filter.process(input, output);
			input = output;
		}
		state.hilbert.process(input, bufferA, bufferB);
		state.detune.process(bufferA, bufferB, output);
	}
}
