/*
 * A cross-synthesis macro that uses raw white noise as its tone source. strength goes into a
 * division part with 1.0 as the first operand. The result drives the inherited spectral shape's
 * decay frequency input, so strength tunes the shaping rather than the noise itself.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.tone;

import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bouncelets.audio.synth.wave.WhiteNoise;
import org.welrano.decklight.bouncelets.signal.Div;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.macro.Connector;
import org.welrano.decklight.ports.InputPort;

public class XSnow extends CrossSynthesisWaveBouncelet {

	/**
	 * Default 10.0 within the range 0.01 to 100.0, shown on a log2 scale.
	 */
	private final org.welrano.decklight.bouncelets.signal.values.Double		strength	= new org.welrano.decklight.bouncelets.signal.values.Double("strength",
												"Whisper strength", 10.0, 0.01, 100.0);

	private final Div	inv         = new Div();
	private final WhiteNoise	whitenoise	= new WhiteNoise();

	public XSnow() {
		super("audio.effect.spectrum.tone.x-snow", "Cross synthesis with whitenoise");
		super.setSkillType(SkillType.ADVANCED);
		strength.setSkillType(SkillType.SIMPLIFIED);
		strength.inDouble.setScaleType(ScaleType.LOG2);
	}

	@Override
	protected OutAudio getToneOut() {
		return whitenoise.outAudio;
	}

	@Override
	protected InputPort<?>[] getXInputPorts() {
		return new InputPort<?>[] { strength.inDouble };
	}

	@Override
	protected BounceletBase[] getXParts() {
		return new BounceletBase[] { whitenoise, inv, strength };
	}

	@Override
	public void createInternalConnections(Connector c) {
		super.createInternalConnections(c);
		// A constant first operand, written once while the connections are created.
		inv.inValue1.write(1.0);
		c.connect(strength.outDouble, inv.inValue2);
		// spectralShape is inherited from the base class. This line links the macro's own chain to
		// the base wiring.
		c.connect(inv.outResult, spectralShape.inDecayFreq);
	}

}
