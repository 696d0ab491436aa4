/*
 * Applies the library Monster spectral amplitude effect through addFourierEffect, with fixed loud
 * and soft cut inputs of 3.0 and 70.0, and adds no GUI controls.
 */
package org.welrano.pitchbox.effects;

import javax.swing.JPanel;

import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.amplitude.Monster;
import org.welrano.pitchbox.Engine;

public class Water extends SoundEffect{

	@Override
	public void initEngine(final Engine engine) {
		super.init(engine, PowerOf2.p256);
	
		Monster water = new Monster();
		super.addFourierEffect(engine, water, water.outOther, PowerOf2.p1024);
		
		engine.setInput(water.inLoudCut, 3.0);
		engine.setInput(water.inSoftCut, 70.0);
	}

	@Override
	public void initGui(final Engine engine, JPanel panel) {}

}
