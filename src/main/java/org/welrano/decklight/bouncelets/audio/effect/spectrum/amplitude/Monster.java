/*
 * Splits each channel's spectrum by the rank of each bin's power in the currentSource() spectrum.
 * Input bins whose rank falls between the loud and soft cut positions go to outAudio, and the rest
 * go to outOther. Each bin appears in exactly one output, and the other output holds zero for it.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.amplitude;

import org.welrano.common.math.Cmplx;
import org.welrano.common.math.ShellSort;
import org.welrano.decklight.bouncelets.audio.base.AudioExtractSpectrumBouncelet;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;

public class Monster extends AudioExtractSpectrumBouncelet {

	public InSpectrum inAudio = new InSpectrum("in", "Input audio spectrum");
	public InDouble inLoudCut = new InDouble("cut.loud", "Loudest frequencies to cut [%]", 5,   0, 100);
	public InDouble inSoftCut = new InDouble("cut.soft", "Softest frequencies to cut [%]", 75, 0, 100);
	public OutSpectrum outAudio = new OutSpectrum("out",   "Cropped frequencies");
	public OutSpectrum outOther = new OutSpectrum("other", "Other frequencies");

	public Monster() {
		super("audio.effect.spectrum.amplitude.monster", "Amplitude order-statistics filter");
		super.setSkillType(SkillType.ADVANCED);
		this.inLoudCut.setSkillType(SkillType.SIMPLIFIED);
		this.inLoudCut.setScaleType(ScaleType.LOG2);
	}

	@Override protected OutSpectrum getOutput1() {
		return outAudio;
	}

	@Override protected OutSpectrum getOutput2() {
		return this.outOther;
	}

	private int[] indexes;
	private float[] powerMags;

	@Override
	public void setup() {
		SpectrumData spectrum = this.inAudio.peek();
		boolean changes = false;
		changes |= this.outAudio.prepare(spectrum);
		changes |= this.outOther.prepare(spectrum);
		// The arrays are reallocated only when the format of either output changes.
		if (changes) {
			this.indexes = new int[spectrum.nbBins];
			this.powerMags = new float[spectrum.nbBins];
			for (int i = 0; i < this.indexes.length; i++) {
				this.indexes[i] = i;
			}
		}
	}

	@Override public void process(int chan, Cmplx[] input, Cmplx[] result, Cmplx[] other) {
		Cmplx[] source = super.currentSource();
		for (int i = 0; i < source.length; i++) {
			this.powerMags[i] = source[i].powerMag();
			this.indexes[i] = i;
		}
		// Sorts indexes indirectly by powerMags, so indexes[rank] is the bin at that rank while
		// powerMags stays in bin order.
		ShellSort.sort(this.indexes, this.powerMags, this.indexes.length);

		// The percentages become rank positions; for example, 512 bins with 5% and 75% give
		// loudIndex 25 and softIndex 128.
		int loudIndex = (int)(this.inLoudCut.read().doubleValue() * this.indexes.length / 100);
		int softIndex = (int)((100 - this.inSoftCut.read().doubleValue()) * this.indexes.length / 100);

		for (int i = 0; i < input.length; i++) {
			int index = this.indexes[i];
			boolean belowLoud = (i < loudIndex);
			boolean belowSoft = (i < softIndex);
			// True when the rank lies in exactly one of the two prefixes, that is, between the two
			// cut positions in either order; in the example above, ranks 25 through 127 go to
			// outAudio.
			if (belowLoud != belowSoft) {
				result[index].set(input[index]);
				other[index].set(0,0);
			} else {
				result[index].set(0,0);
				other[index].set(input[index]);
			}
		}
	}

}
