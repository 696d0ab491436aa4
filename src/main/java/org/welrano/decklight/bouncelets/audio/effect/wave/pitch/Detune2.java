package org.welrano.decklight.bouncelets.audio.effect.wave.pitch;

import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.AudioStateWaveBouncelet;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InBoolean;
import org.welrano.decklight.ports.InDouble;

/**
 * Second Detune: the same signed frequency shift and ports, done by the Weaver method (one
 * WeaverEngine per channel) instead of a Hilbert pair. Shifts below -fs/4 stop there.
 */
public class Detune2 extends AudioStateWaveBouncelet<WeaverEngine> {

	/** Filter strength given to every engine. */
	private static final int STRENGTH = 5;

	public InAudio inAudio = new InAudio("in", "Input Audio Wave");

	/** shift amount [Hz] */
	public InDouble inShift = new InDouble("shift", "Frequency shift amount [Hz]", 0.0, -AudioConfig.MAX_FREQUENCY / 4.0, AudioConfig.MAX_FREQUENCY / 4.0);

	/** filter input wave */
	public InBoolean inFilter = new InBoolean("filter", "Filter wrapped frequencies", true);

	public OutAudio outAudio = new OutAudio("out", "Output Audio wave");

	public Detune2() {
		super("audio.effect.wave.pitch.detune2", "Detune by shifting the frequencies up or down (Weaver method)", true);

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
		WeaverEngine[] result = new WeaverEngine[nbChans];
		for (int i = 0; i < nbChans; i++) {
			result[i] = new WeaverEngine(AudioConfig.getSampleRate(), inAudio.peek().nbFrames, STRENGTH);
			result[i].setShift(inShift.read());
		}
		return result;
	}

	@Override
	public void setup(boolean changes) {
		if (inShift.isModified() && states != null)
			for (WeaverEngine state : states)
				state.setShift(inShift.read());
	}

	@Override
	public void process(WeaverEngine state, float[] input, float[] output) {
		// The engine works on blocks of one length; a new length only resizes its buffers.
		state.setBufferSize(input.length);
		state.process(input, output, inFilter.read());
	}
}
