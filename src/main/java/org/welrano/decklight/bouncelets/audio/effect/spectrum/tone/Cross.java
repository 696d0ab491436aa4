/*
 * Multiplies two spectra bin by bin as complex numbers, one channel at a time. It can then rescale
 * each output channel so that its energy matches the weaker of its two source channels. Size and
 * channel mismatches are only logged, and only on cycles where prepare reports a change. The first
 * input sets the outer channel loop.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.tone;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.GraphErrorType;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InBoolean;
import org.welrano.utils.Severity;

public class Cross extends Bouncelet {

	public InSpectrum inAudio1 = new InSpectrum("in1", "First input audio spectrum");
	public InSpectrum inAudio2 = new InSpectrum("in2", "Second input audio spectrum");
	/**
	 * Defaults to true, so the energy correction runs unless this port is set to false.
	 */
	public InBoolean inPreserve = new InBoolean("preserve", "Preserve minimum energy", true);
	public OutSpectrum outAudio = new OutSpectrum("out", "Output audio spectrum");

	public Cross() {
		super("audio.effect.spectrum.tone.cross", "Multiply two spectrums together");
		super.setSkillType(SkillType.ADVANCED);
		inPreserve.setSkillType(SkillType.ADVANCED);
	}
	
	@Override
	public void cycle() {
			
		final SpectrumData spectrum1 = inAudio1.read();
		final SpectrumData spectrum2 = inAudio2.read();
		
		// The output is prepared from spectrum1 only. The boolean result gates the mismatch checks
		// below, so they are logged only on cycles where prepare returns true.
		final boolean changes = outAudio.prepare(spectrum1);
		
		if (changes) {
			if (spectrum1.nbBins != spectrum2.nbBins) {
				super.log(GraphErrorType.IllegalArgument, Severity.Error,
						"Spectrums have not the same sizes ({0} and {1})", spectrum1.nbBins, spectrum2.nbBins);
			}
			
			if (spectrum1.nbChannels != spectrum2.nbChannels) {
				super.log(GraphErrorType.IllegalArgument, Severity.Warning,
						"Spectrum have not the same number of channels ({0} and {1})", spectrum1.nbChannels, spectrum2.nbChannels);
			}
			
		}
		
		final SpectrumData outSpectrum =  outAudio.get();
		
		for (int chan = 0; chan < spectrum1.nbChannels; chan++) {

			final Cmplx [] input1 = spectrum1.data[chan];
			// Channels of the second input wrap with a modulo. A stereo first input against a mono
			// second one uses channel 0 of the second input for both channels.
			final Cmplx [] input2 = spectrum2.data[chan % spectrum2.nbChannels];
			final Cmplx [] output = outSpectrum.data[chan];

			// Each energy is a sum of powerMag over the bins of this channel, and all three
			// restart at zero for every channel.
			float srcEnergy1 = 0.0f;
			float srcEnergy2 = 0.0f;
			float dstEnergy = 0.0f;
			
			// The bin loop is bounded by the output array of the current channel.
			for (int i = 0; i < output.length; i++) {
				// Product
				srcEnergy1 += input1[i].powerMag();
				srcEnergy2 += input2[i].powerMag();
				output[i].prod(input1[i], input2[i]);
				dstEnergy += output[i].powerMag();
			}

			// Adjust Energy
			if (dstEnergy > 0.0f && inPreserve.read()) {
				// The amplitude factor is the square root of the smaller source energy divided by
				// the product energy, so the output energy is the smaller source energy. Example:
				// src1 = 4, src2 = 9, dst = 2 gives sqrt(2), so the output energy is 4.
				final float correction = (float) Math.sqrt(srcEnergy1 < srcEnergy2 ? srcEnergy1 / dstEnergy : srcEnergy2 / dstEnergy);  
				for (int i = 0; i < output.length; i++) {
					// Scaling by the amplitude factor multiplies each bin's power by its square,
					// which brings the channel to the target energy. The whole step is skipped
					// when dstEnergy is 0, which avoids dividing by zero.
					output[i].mul(correction);
				}
				
			}

		}
		
	}
}
