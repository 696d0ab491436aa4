/*
 * Ring-modulates the input straight from sourcePort to targetPort, with no spectral stage, and
 * exposes the ring shift as one slider on a cube-root scale.
 */
package org.welrano.pitchbox.effects;

import javax.swing.JPanel;

import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.effect.wave.pitch.RingModulation;
import org.welrano.pitchbox.Engine;

public class Zombify extends SoundEffect {
	/**
	 * Created once per effect, so the initGui slider and every engine built by initEngine use this
	 * same instance.
	 */
	private RingModulation ring = new RingModulation();

	@Override
	public void initEngine(final Engine engine) {
		super.init(engine, PowerOf2.p1);
		engine.addBouncelets(ring);
		
		engine.connect(sourcePort, ring.inAudio);
		engine.connect(ring.outAudio, targetPort);
	}

	@Override
	public void initGui(final Engine engine, JPanel panel) {
		super.addDoubleSliderCbrt(engine, panel, ring.inShift, "Degree of Putrefaction: ", 5.0, 700.0, 40.0);
	}
}
