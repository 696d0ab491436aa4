/*
 * A cross-synthesis macro whose tone source is white noise gated by level. The noise spectrum goes
 * into an amplitude splitter, and only its loud output is turned back into a waveform for
 * getToneOut. The splitter's amplitude threshold comes from a subtraction part, which takes a
 * fixed -27 on its first input and the strength value on its second. strength is the only extra
 * input exposed to users.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.tone;

import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.bouncelets.audio.convert.format.SpectrumToWave;
import org.welrano.decklight.bouncelets.audio.convert.format.WaveToSpectrum;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.amplitude.AmplitudeSplitter;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bouncelets.audio.synth.wave.WhiteNoise;
import org.welrano.decklight.bouncelets.signal.Sub;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.macro.Connector;
import org.welrano.decklight.ports.InputPort;

public class XRiver extends CrossSynthesisWaveBouncelet {

	/**
	 * Default 4.5 within the range 0.0 to 6.0. It is not used directly as a threshold but goes
	 * through the subtraction part first.
	 */
	private final org.welrano.decklight.bouncelets.signal.values.Double		strength	= new org.welrano.decklight.bouncelets.signal.values.Double(
												"strength",
												"River's water volume", 4.5,
												0.0, 6.0);

	private final Sub	    subtract    = new Sub();
	private final WhiteNoise	whitenoise	= new WhiteNoise();
	private final WaveToSpectrum		wave2spectrum	= new WaveToSpectrum();
	private final AmplitudeSplitter			splitter		= new AmplitudeSplitter();
	private final SpectrumToWave	spectrum2wave = new SpectrumToWave();

	public XRiver() {
		super("audio.effect.spectrum.tone.x-river",
				"Cross synthesis with gated whitenoise");
		super.setSkillType(SkillType.ADVANCED);
	}

	@Override
	protected OutAudio getToneOut() {
		return spectrum2wave.outAudio();
	}

	@Override
	protected InputPort<?>[] getXInputPorts() {
		return new InputPort<?>[] { strength.inDouble };
	}

	@Override
	protected BounceletBase[] getXParts() {
		// Every internal part must be listed here for the base class to manage it.
		return new BounceletBase[] { strength, subtract, whitenoise, wave2spectrum, splitter, spectrum2wave };
	}

	@Override
	public void createInternalConnections(Connector c) {
		super.createInternalConnections(c);
		// The first operand is written once as a constant, so only the second operand follows
		// strength.
		subtract.inValue1.write(-27.0);
		c.connect(strength.outDouble, subtract.inValue2);
		c.connect(subtract.outResult, splitter.inAmplitude);
		c.connect(whitenoise.outAudio, wave2spectrum.inAudio());
		c.connect(wave2spectrum.outSpectrum(), splitter.inAudio);
		// The quiet part of the noise is dropped, and only the loud bins become the tone.
		c.connect(splitter.outLoud, spectrum2wave.inSpectrum());
	}

}
