/*
 * Removes phase from a spectrum. Every bin except the first becomes a real value equal to its
 * approximate magnitude times the overlap count read in setup. Bin 0 passes through unchanged.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.tone;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.bouncelets.audio.base.AudioMonoSpectrumBouncelet;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bridge.SkillType;

public class Robotizer  extends AudioMonoSpectrumBouncelet {

	public InSpectrum inAudio = new InSpectrum("in", "Input Audio Spectrum");

	public OutSpectrum outAudio = new OutSpectrum("out", "Output Audio Spectrum");
	
	private float correction;
	
	public Robotizer() {
		super("audio.effect.spectrum.tone.robotizer", "Robotizer", true);
		super.setSkillType(SkillType.ADVANCED);
	}

	@Override
	protected void setup() {
		final SpectrumData spectrum = inAudio.peek();
		// The scale factor is the windowing's overlap count. With overlap 4, a bin of magnitude
		// 0.5 becomes 2.0 + 0i.
		correction = spectrum.windowing.getOverlapping().intValue();
	}
	
	@Override
	public void process(final Cmplx[] input, final Cmplx[] output) {
		// dc component can not be modified
		output[0].set(input[0]);
		// The loop starts at 1 because bin 0 is copied above. Besides the scaling, zero phase on
		// every other bin is the only change.
		for (int i = 1; i < input.length; i++) {
			output[i].set(input[i].magApprox() * correction, 0.0f);
		}
	}
}
