/*
 * Compresses or expands each bin's level in dB relative to a -100 dB floor: a positive factor
 * compresses and a negative one expands. setup splits the factor into a magnitude, a mode flag and
 * a makeup boost. process scales each input bin by a gain taken from the level of the matching
 * currentSource() bin.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.amplitude;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.bouncelets.audio.base.AudioMath;
import org.welrano.decklight.bouncelets.audio.base.AudioMonoSpectrumBouncelet;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;

public class Compand extends AudioMonoSpectrumBouncelet {
	private final float NEG_BASE = 100;

	public InSpectrum inAudio = new InSpectrum("in", "Input audio spectrum");
	public InDouble inFactor = new InDouble("factor", "Compression(+)/Expansion(-) factor [dB]", 0, -80, 80);
	public OutSpectrum outAudio = new OutSpectrum("out", "Output audio spectrum");

	public Compand() {
		super("audio.effect.spectrum.amplitude.compand", "Compress/expand dynamic range", true);
		super.setSkillType(SkillType.ADVANCED);
		this.inFactor.setSkillType(SkillType.SIMPLIFIED);
	}

	private boolean expand;
	private double factorDb;
	private double boost;

	@Override protected void setup() {
		if (this.inFactor.isModified()) {
			this.factorDb = this.inFactor.read().doubleValue();
			this.expand = (this.factorDb < 0);
			this.factorDb = Math.abs(this.factorDb);
			if (expand) {
				this.boost = AudioMath.dbToLevel(this.factorDb / 4);
			} else {
				this.boost = AudioMath.dbToLevel(this.factorDb / 2);
			}
		}
	}

	@Override public void process(Cmplx[] input, Cmplx[] output) {
		Cmplx[] source = this.currentSource();
		// Bin 0 is copied with no gain change.
		output[0].set(input[0]);
		for (int i = 1; i < input.length; i++) {
			Cmplx in = input[i];
			Cmplx src = source[i];

			output[i].set(in);

			double newGainDb;
			double oldGainDb = AudioMath.powerLevelToDb(src.powerMag());
			// Bins at or below -100 dB pass through unchanged.
			if (oldGainDb > -100) {
				if (expand) {
					newGainDb = oldGainDb - this.factorDb * -oldGainDb / NEG_BASE;
				} else {
					// With a factor of 20 dB and a -40 dB bin, compression gives -40 - 20*60/100 =
					// -52, so -12 dB plus the 10 dB boost is -2 dB overall; expansion gives -48,
					// so -8 dB plus the 5 dB boost is -3 dB.
					newGainDb = oldGainDb - this.factorDb * (oldGainDb + NEG_BASE) / NEG_BASE;
				}
				double ratio = AudioMath.dbToLevel(newGainDb - oldGainDb);
				output[i].mul((float)(ratio * this.boost));
			}
		}
	}

}
