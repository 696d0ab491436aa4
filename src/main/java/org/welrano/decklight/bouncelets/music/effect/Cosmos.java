/*
 * Builds a fixed chain of six internal parts. The input tone feeds a frequency modulation both
 * directly and through a fractional rate change, and the modulated result passes through
 * Normalize, Chord and GongOfFour to the output. createInternalConnections wires this chain,
 * presets the depth and chord values, then hands the parts to the macro base. The macro exposes
 * only the input tone, the modulation depth and the rate fraction as inputs, and GongOfFour's tone
 * as its one output.
 */
package org.welrano.decklight.bouncelets.music.effect;

import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.bouncelets.music.ports.InTone;
import org.welrano.decklight.bouncelets.music.ports.OutTone;
import org.welrano.decklight.macro.Connector;
import org.welrano.decklight.macro.MacroBouncelet;
import org.welrano.decklight.ports.InDouble;
import org.welrano.decklight.ports.InInt;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

public class Cosmos extends MacroBouncelet {

	private final TonePipe tone = new TonePipe();
	private final FractionRate rate = new FractionRate();
	private final FrequencyModulation fm = new FrequencyModulation();
	private final Normalize normalize = new Normalize();
	private final Chord chord = new Chord();
	private final GongOfFour gong4 = new GongOfFour();
	private final BounceletBase[] parts = new BounceletBase[] {
			tone,
			rate,
			fm,
			normalize,
			chord,
			gong4
	};

	public Cosmos() {
		super("music.effect.cosmos", "Cosmos");
	}

	@Override
	public void createInternalConnections(Connector connector) {
		// The carrier and the modulator come from the same input tone, so the numerator and
		// denominator set the modulator's rate relative to the carrier.
		connector.connect(tone.outTone, fm.inTone1);
		connector.connect(tone.outTone, rate.inTone);
		connector.connect(rate.outTone, fm.inTone2);
		connector.connect(fm.outTone, normalize.inTone);
		connector.connect(normalize.outTone, chord.inTone);
		connector.connect(chord.outTone, gong4.inTone);
		
		// These writes give starting values inside the macro.
		fm.inDepth.write(4.0);
		
		// The main tone and five partials are set to -5 dB. The sixth and seventh pairs keep their
		// -100 dB defaults.
		chord.inLevel0.write(-5.0);
		chord.inRatio1.write(1.25);
		chord.inLevel1.write(-5.0);
		chord.inRatio2.write(1.5);
		chord.inLevel2.write(-5.0);
		chord.inRatio3.write(1.75);
		chord.inLevel3.write(-5.0);
		chord.inRatio4.write(2.0);
		chord.inLevel4.write(-5.0);
		chord.inRatio5.write(2.5);
		chord.inLevel5.write(-5.0);
		
		super.createDeepInternalConnections(connector, parts);
	}

	public InTone inTone() {
		return tone.inTone;
	}

	public InDouble inDepth() {
		return fm.inDepth;
	}

	public InInt inNumerator() {
		return rate.inNumerator;
	}

	public InInt inDenominator() {
		return rate.inDenominator;
	}

	public OutTone outTone() {
		return gong4.outTone;
	}

	/**
	 * This list sets which ports the macro shows. It matches the accessor methods above.
	 */
	@Override
	protected InputPort<?>[] getMacroInputPorts() {
		return new InputPort<?>[] {
				tone.inTone,
				fm.inDepth,
				rate.inNumerator,
				rate.inDenominator
		};
	}

	@Override
	protected OutputPort<?>[] getMacroOutputPorts() {
		return new OutputPort<?>[] {
				gong4.outTone
		};
	}

	@Override
	public BounceletBase[] getParts() {
		return super.getDeepParts(parts);
	}
}
