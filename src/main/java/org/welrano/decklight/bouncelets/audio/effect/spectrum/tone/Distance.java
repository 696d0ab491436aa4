/*
 * Blurs a spectrum by rotating the phase of each bin by a random angle. setup builds a table of
 * random rotations, and process applies it on every cycle. Channel 0 gets a base angle scaled by
 * phasiness. Every other channel adds its own random skew, scaled by the stereo amount, so the
 * channels drift apart. A preset sets both amounts and the block size in one choice; Zero gives
 * angle 0 everywhere, so every factor is 1 and the spectrum passes unchanged.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.tone;

import java.util.Random;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrumPreset;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.PortValueSetter;
import org.welrano.decklight.bouncelets.audio.ports.Presetter;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;

public class Distance extends Bouncelet {

	/**
	 * Each preset writes the block size and both amounts through the setter. Block size stays at
	 * p2048 up to Medium and then grows to p4096, p8192 and p16384 as the distance rises.
	 */
	public static enum Presets implements Presetter<Distance> {
		Zero("Zero (inactive)") {
			@Override
			public void apply(final Distance bouncelet, PortValueSetter setter) {
				setter.setBlockSize(PowerOf2.p2048);
				setter.setPortValue(bouncelet.inPhasiness, 0.0);
				setter.setPortValue(bouncelet.inStereoSkew, 0.0);
			}
		},
		VeryLow("Very low") {
			@Override
			public void apply(Distance bouncelet, PortValueSetter setter) {
				setter.setBlockSize(PowerOf2.p2048);
				setter.setPortValue(bouncelet.inPhasiness, 0.25);
				setter.setPortValue(bouncelet.inStereoSkew, 0.00);
			}
		},
		Low("Low") {
			@Override
			public void apply(Distance bouncelet, PortValueSetter setter) {
				setter.setBlockSize(PowerOf2.p2048);
				setter.setPortValue(bouncelet.inPhasiness, 0.50);
				setter.setPortValue(bouncelet.inStereoSkew, 0.00);
			}
		},
		Medium("Medium") {
			@Override
			public void apply(Distance bouncelet, PortValueSetter setter) {
				setter.setBlockSize(PowerOf2.p2048);
				setter.setPortValue(bouncelet.inPhasiness, 1.0);
				setter.setPortValue(bouncelet.inStereoSkew, 0.25);						
			}
		},
		High("High") {
			@Override
			public void apply(Distance bouncelet, PortValueSetter setter) {
				setter.setBlockSize(PowerOf2.p4096);
				setter.setPortValue(bouncelet.inPhasiness, 1.0);
				setter.setPortValue(bouncelet.inStereoSkew, 0.5);											
			}
		}, 
		VeryHigh("Very high") {
			@Override
			public void apply(Distance bouncelet, PortValueSetter setter) {
				setter.setBlockSize(PowerOf2.p8192);
				setter.setPortValue(bouncelet.inPhasiness, 1.0);
				setter.setPortValue(bouncelet.inStereoSkew, 0.75);																		
			}
		}, 
		ExtremelyHigh("Extremely high") {
			@Override
			public void apply(Distance bouncelet, PortValueSetter setter) {
				setter.setBlockSize(PowerOf2.p16384);
				setter.setPortValue(bouncelet.inPhasiness, 1.0);
				setter.setPortValue(bouncelet.inStereoSkew, 1.0);																										
			}
		};
				
		private final String name;

		private Presets(String name) {
			this.name = name;
		}
				
		@Override
		public String toString() {
			return name;
		}
	}

	public InSpectrum inAudio = new InSpectrum("in", "Input audio spectrum");
	/**
	 * Medium is the default preset and matches the default port values below: phasiness 1.0 and
	 * stereo 0.25.
	 */
	public InSpectrumPreset<Distance, Presets> inPresets = new InSpectrumPreset<Distance, Presets>(Presets.class, "distance", "Distance of the sound", Presets.Medium);
	public InDouble inPhasiness = new InDouble("phasiness", "Amount of phasiness", 1.0, 0.0, 1.0);
	public InDouble inStereoSkew = new InDouble("stereo", "Amount of stereo loss", 0.25, 0.0, 1.0);

	public OutSpectrum outAudio = new OutSpectrum("out", "Output audio spectrum");

	/**
	 * Unit-magnitude rotation factors, indexed by channel and then by bin. The table is rebuilt
	 * only when an amount changes or the spectrum's shape changes, and is reused otherwise.
	 */
	private Cmplx [][] rotations;
	
	public Distance() {
		super("audio.effect.spectrum.tone.distance", "Increases the sound's distance", true);
		super.setSkillType(SkillType.ADVANCED);
		inPresets.setSkillType(SkillType.SIMPLIFIED);
		inPhasiness.setSkillType(SkillType.ADVANCED);
		inStereoSkew.setSkillType(SkillType.NORMAL);
	}

	@Override
	public void cycle() {
		// setup runs first so that the table matches the shape of the spectrum that process reads.
		setup();
		process();
	}

	private void setup() {
		// peek is used here only for the channel and bin counts; the spectrum itself is read later
		// in process.
		final SpectrumData source = inAudio.peek();

		boolean changes = inPhasiness.isModified() || inStereoSkew.isModified();
		
		// The short-circuit order matters: rotations[0] is touched only once the array exists and
		// has the right channel count. A new array forces a rebuild even when neither amount
		// changed.
		if (rotations == null || rotations.length != source.nbChannels || rotations[0].length != source.nbBins) {
			changes = true;
			rotations = Cmplx.newArray(source.nbChannels, source.nbBins);
		}
		
		if (changes) {
			
			// The Random is created without a seed, so each rebuild produces a different table.
			final Random rnd = new Random();
			final double phasiness = inPhasiness.read();
			final double stereoLoss = inStereoSkew.read();


			for (int i = 0; i < rotations[0].length; i++) {
				// nextDouble lies in [0,1), so the angle lies in [-pi*phasiness, pi*phasiness).
				// With phasiness 0.5, a draw of 0.75 gives 0.25*2*pi*0.5 = pi/4.
				final double phase = (rnd.nextDouble()-0.5) * Math.PI * 2.0 * phasiness;
				rotations[0][i].set((float)Math.cos(phase), (float)Math.sin(phase));
				for (int c = 1; c < rotations.length; c++) {
					// The skew is drawn per channel and per bin and added to the shared phase.
					// With stereo at 0, every channel gets exactly channel 0's rotation.
					final double skew = (rnd.nextDouble()-0.5) * Math.PI * 2.0 * stereoLoss;
					rotations[c][i].set((float)Math.cos(phase+skew), (float)Math.sin(phase+skew));
				}
			}
		}
	}

	private void process() {
		final SpectrumData src = inAudio.read();
		outAudio.prepare(src);
		final SpectrumData dst = outAudio.get();

		for (int chan = 0; chan < src.nbChannels; chan++) {

			final Cmplx [] input = src.data[chan];
			final Cmplx [] output = dst.data[chan];

			// The first and last bins are copied without rotation, and the loop covers only bins 1
			// to length-2.
			output[0].set(input[0]);
			output[input.length-1].set(input[input.length-1]);
			
			for (int i = 1; i < input.length-1; i++) {
				output[i].set(input[i]);
					
				// rotate the phase; the unit-magnitude factor doesn't amplify the signal
				output[i].mul(rotations[chan][i]);
			}
		}
		
	}
	
}
