/*
 * Wires an `STNEqualizer` directly between `sourcePort` and `targetPort` with a block of at least
 * 1024. It adds three cube-root sliders from -96 to 0 for melody, rhythm and noise. `initGui`
 * reads `eq`, so `initEngine` must run first. Melody starts at -96 (position 0), the others at 0
 * (position 100).
 */
package org.welrano.pitchbox.effects;

import javax.swing.JPanel;

import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.filter.STNEqualizer;
import org.welrano.pitchbox.Engine;

public class StnEqualizer extends SoundEffect {
	
	private STNEqualizer eq;

	@Override
	public void initEngine(Engine engine) {
		super.init(engine, PowerOf2.p1024);

		eq = new STNEqualizer();
		engine.addBouncelets(eq);
		engine.connect(sourcePort, eq.inAudio());
		engine.connect(eq.outAudio(), targetPort);
	}

	@Override
	public void initGui(Engine engine, JPanel panel) {
		super.addDoubleSliderCbrt(engine, panel, eq.inMelody(), "Melody: ", -96.0, 0, -96.0);
		super.addDoubleSliderCbrt(engine, panel, eq.inRhythm(), "Rhythm: ", -96.0, 0, 0.0);
		super.addDoubleSliderCbrt(engine, panel, eq.inNoise(), "Noise: ", -96.0, 0, 0.0);
	}

}
