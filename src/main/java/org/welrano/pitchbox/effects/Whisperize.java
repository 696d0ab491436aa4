/*
 * Whispers the input with a spectral Whisper stage whose resynthesized output passes through a
 * Gain before targetPort; one amount value drives both the whisper strength and that gain.
 */
package org.welrano.pitchbox.effects;

import javax.swing.JPanel;

import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.WindowType;
import org.welrano.decklight.bouncelets.audio.effect.base.Gain;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.tone.Whisper;
import org.welrano.decklight.bouncelets.signal.Mul;
import org.welrano.decklight.bouncelets.signal.Sub;
import org.welrano.pitchbox.Engine;

public class Whisperize extends SoundEffect {
	private Whisper whisper;
	private org.welrano.decklight.bouncelets.signal.values.Double amount = new org.welrano.decklight.bouncelets.signal.values.Double();
	
	@Override
	public void initEngine(final Engine engine) {
		super.init(engine, PowerOf2.p128);
		
		Gain gain = new Gain();
		engine.addBouncelets(gain);
		engine.connect(gain.outAudio, targetPort);
		
		whisper = new Whisper();
		super.addFourierEffect(engine, whisper, whisper.inData, whisper.outData, PowerOf2.p512, PowerOf2.p4, true, false);
		engine.connect(spectrum2wave.outAudio(), gain.inAudio);
		
		Sub sub = new Sub();
		Mul mul = new Mul();
		engine.addBouncelets(amount, sub, mul);
		
		engine.connect(amount.outDouble, whisper.inAmount);
		
		// gain = (amount - 0.5) * 3
		engine.connect(amount.outDouble, sub.inValue1);
		engine.setInput(sub.inValue2, 0.5);
		engine.connect(sub.outResult, mul.inValue1);
		engine.setInput(mul.inValue2, 3.0);
		
		// Example: amount 0.8 gives gain 0.9, and 0.5 gives gain 0, so lowering strength also
		// lowers the output level.
		engine.connect(mul.outResult, gain.inGain);
		
		// Initial amount 1.0 gives gain 1.5 until the Strength slider changes it.
		engine.setInput(amount.inDouble, 1.0);
		engine.setInput(wave2spectrum.inWindowType(), WindowType.FlatTop);
	}

	@Override
	public void initGui(final Engine engine, JPanel panel) {
		super.addDoubleSliderLinear(engine, panel, amount.inDouble, "Strength: ", 0.5, 0.8, 0.8);		
	}
}
