/*
 * A cross-synthesis macro that uses a thunder generator as its tone source. The generator's
 * minimum and maximum frequency inputs are exposed as the extra inputs. No connections are added
 * beyond the inherited ones.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.tone;

import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bouncelets.audio.synth.wave.Thunder;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InputPort;

public class XThunder extends CrossSynthesisWaveBouncelet {

	private final Thunder	thunder	= new Thunder();

	public XThunder() {
		super("audio.effect.spectrum.tone.x-thunder",
				"Cross synthesis with thunder");
		super.setSkillType(SkillType.ADVANCED);
	}

	@Override
	protected OutAudio getToneOut() {
		return thunder.outAudio;
	}

	@Override
	protected InputPort<?>[] getXInputPorts() {
		// These two generator inputs become the macro's extra controls.
		return new InputPort<?>[] { thunder.inFrequencyMin, thunder.inFrequencyMax };
	}

	@Override
	protected BounceletBase[] getXParts() {
		return new BounceletBase[] { thunder };
	}

}
