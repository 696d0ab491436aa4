/*
 * Wires a `PhaseVocoder` directly from the input chain's `sourcePort` to the output chain's
 * `targetPort`, asking for a block size of at least 256. It adds no GUI controls.
 */
package org.welrano.pitchbox.effects;

import javax.swing.JPanel;

import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.tone.PhaseVocoder;
import org.welrano.pitchbox.Engine;

public class Robotize extends SoundEffect {

	@Override
	public void initEngine(Engine engine) {
		super.init(engine, PowerOf2.p256);
		PhaseVocoder robotizer = new PhaseVocoder();
		engine.addBouncelets(robotizer);
		engine.connect(sourcePort, robotizer.inAudio());
		engine.connect(robotizer.outAudio(), targetPort);
	}

	@Override
	public void initGui(Engine engine, JPanel panel) {
	}

}
