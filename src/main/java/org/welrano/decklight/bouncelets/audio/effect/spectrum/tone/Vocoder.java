/*
 * Builds a vocoder as a macro from two internal parts. The formant analyser reads a modulator
 * spectrum, and its shape output feeds the cross-synthesis part, which shapes its own input
 * spectrum. The macro exposes both spectra and three cross-synthesis settings as inputs, and the
 * cross-synthesis spectrum as its only output.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.tone;

import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.bouncelets.audio.analysis.Formants;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.filter.CrossSynth;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.macro.Connector;
import org.welrano.decklight.macro.MacroBouncelet;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

public class Vocoder extends MacroBouncelet {
	
	private final Formants		formants	= new Formants("modulator","Voice or song");
	private final CrossSynth	crossSynth	= new CrossSynth();
	/**
	 * The same array drives both the deep connections and getParts, so a part added here is
	 * handled in both places.
	 */
	private final BounceletBase[] parts = { formants, crossSynth };

	public Vocoder() {
		super("audio.effect.spectrum.tone.vocoder", "Vocoder");
		super.setSkillType(SkillType.ADVANCED);
	}

	@Override
	public void createInternalConnections(Connector connector) {
		// This shape link is the only explicit connection between the parts. The remaining wiring
		// is delegated to the base class.
		connector.connect(formants.outShape, crossSynth.inShape);
		super.createDeepInternalConnections(connector, parts);
	}

	@Override
	protected InputPort<?>[] getMacroInputPorts() {
		// The order of this array sets the order in which the macro's inputs are exposed.
		return new InputPort<?>[] { crossSynth.inSpectrum, formants.inSpectrum, crossSynth.inWhitening, crossSynth.inAcg, crossSynth.inBoost };
	}

	@Override
	protected OutputPort<?>[] getMacroOutputPorts() {
		return new OutputPort<?>[] { crossSynth.outSpectrum };
	}

	@Override
	public BounceletBase[] getParts() {
		return super.getDeepParts(parts);
	}

}
