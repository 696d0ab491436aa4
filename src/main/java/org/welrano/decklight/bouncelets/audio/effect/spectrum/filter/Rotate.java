/*
 * Rotates the phase of every spectrum bin by one fixed angle. setup turns the angle input, given
 * in turns, into the unit phasor cos + i sin of angle times 2 pi, and process multiplies each bin
 * by it, which keeps magnitudes.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.filter;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.bouncelets.audio.base.AudioMonoSpectrumBouncelet;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;

public class Rotate extends AudioMonoSpectrumBouncelet {
	public InSpectrum inAudio = new InSpectrum("in", "Input audio spectrum");
	public InDouble inAngle = new InDouble("angle", "Rotation angle [2pi]", 0.25, 0.0, 1.0);
	public OutSpectrum outAudio = new OutSpectrum("out", "Output audio spectrum");

	private Cmplx phasor = Cmplx.newCmplx();

	public Rotate() {
		super("audio.effect.spectrum.filter.rotate", "Phase rotation", true);
		super.setSkillType(SkillType.ADVANCED);
		inAngle.setSkillType(SkillType.SIMPLIFIED);
	}

	@Override
	protected void setup() {
		super.setup();
		if (inAngle.isModified()) {
			// The input is a fraction of a full turn: the default 0.25 gives pi/2 and phasor (0,
			// 1).
			double angle = inAngle.read() * Math.PI * 2;
			phasor.set((float) Math.cos(angle), (float) Math.sin(angle));
		}
	}

	@Override
	public void process(Cmplx[] input, Cmplx[] output) {
		if (input.length != output.length)
			throw new IllegalArgumentException();
		// input and output may be the same array; the copy is skipped only then, so the rotation
		// also works in place.
		if (input != output)
			for (int i = 0; i < input.length; i++)
				output[i].set(input[i]);
		for (int i = 0; i < input.length; i++)
			output[i].mul(phasor);
	}
}
