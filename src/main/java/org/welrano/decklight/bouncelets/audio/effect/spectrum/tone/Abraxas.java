/*
 * Wires a formant analyser into a frequencies-to-spectrum converter and exposes the pair as one
 * macro bouncelet. The incoming spectrum and the formant settings go into formants. Its shape
 * output drives the frequency input of freqs2spectrum, and the rebuilt spectrum is the only
 * output.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.tone;

import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.bouncelets.audio.analysis.Formants;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.convert.format.advanced.FrequenciesToSpectrum;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.macro.Connector;
import org.welrano.decklight.macro.MacroBouncelet;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

public class Abraxas extends MacroBouncelet {

	private final Formants formants = new Formants();
	private final FrequenciesToSpectrum freqs2spectrum = new FrequenciesToSpectrum();

	/**
	 * Both createDeepInternalConnections and getDeepParts are given this array, so any new inner
	 * bouncelet must be added here to be connected and listed.
	 */
	private final BounceletBase [] parts = new BounceletBase [] {formants, freqs2spectrum};
	
	public Abraxas() {
		super("audio.effect.spectrum.tone.abraxas", "Formants vocoder");
		super.setSkillType(SkillType.ADVANCED);

	}

	@Override
	public void createInternalConnections(Connector connector) {
			
		connector.connect(formants.outShape, freqs2spectrum.inFreqs);
		
		// A default overlap of 4 is written after the wiring. The same port is also exposed below
		// as a macro input.
		freqs2spectrum.inOverlapping.write(PowerOf2.p4);
		super.createDeepInternalConnections(connector, parts);
		
	}

	@Override
	protected InputPort<?>[] getMacroInputPorts() {
		return new InputPort[] {
				formants.inSpectrum,
				formants.inDecayFreq,
				formants.inApprox,
				freqs2spectrum.inOverlapping
				};
	}

	@Override
	protected OutputPort<?>[] getMacroOutputPorts() {
		return new OutputPort[] {
				freqs2spectrum.outSpectrum
			};
	}

	@Override
	public BounceletBase[] getParts() {
		return super.getDeepParts(parts);
	}	
}
