/*
 * Equalizes each channel by passing it through its chain of DjEngine stages, where every stage
 * splits the signal into three scaled bands and sums them back. The dB inputs become linear stage
 * levels in setup. Process pushes those levels into every engine before each split, so level
 * changes take effect at once without rebuilding. Changing either cutoff rebuilds all engines,
 * since a DjEngine designs its filters only when constructed.
 */
package org.welrano.decklight.bouncelets.audio.effect.wave.filter;

import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.AudioMath;
import org.welrano.decklight.bouncelets.audio.base.AudioStateWaveBouncelet;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.ports.InDouble;

/**
 * Three band (low, middle, high) equalizer: the bands and levels of flow.DjSplitter, summed back
 * into one wave. Each channel runs a chain of DjEngine stages (one here), every stage applying
 * its share of the dB levels.
 */
public class DjEqualizer extends AudioStateWaveBouncelet<DjEngine[]> {

	public InAudio inAudio = new InAudio("in", "Audio input wave");

	public InDouble inLow = new InDouble("low", "Low band level [dB]", 0, -100, 20);
	public InDouble inMid = new InDouble("mid", "Middle band level [dB]", 0, -100, 20);
	public InDouble inHigh = new InDouble("high", "High band level [dB]", 0, -100, 20);

	public InDouble inLowCut = new InDouble("cut.low", "Lowpass cutoff frequency", 600, 1, AudioConfig.MAX_FREQUENCY);
	public InDouble inHighCut = new InDouble("cut.high", "Highpass cutoff frequency", 2000, 1, AudioConfig.MAX_FREQUENCY);

	public OutAudio outAudio = new OutAudio("out", "Audio output wave");

	private final int nbStages;

	/** Linear level of one stage, recomputed only when its dB input is modified. */
	private float lowLevel, midLevel, highLevel;

	/**
	 * Scratch bands shared by all channels; they start as one empty array and are reallocated
	 * whenever the block length changes.
	 */
	private float[] low = new float[0], mid = low, high = low;

	public DjEqualizer() {
		this("audio.effect.wave.filter.djeq", "Equalize low, medium and high frequencies", 1);
	}

	protected DjEqualizer(String name, String description, int nbStages) {
		super(name, description);
		this.nbStages = nbStages;
		inLowCut.setScaleType(ScaleType.LOG2);
		inHighCut.setScaleType(ScaleType.LOG2);
	}

	@Override
	public boolean checkForChanges() {
		return inLowCut.isModified() || inHighCut.isModified();
	}

	@Override
	public void setup(boolean changes) {
		// Each stage gets the dB level divided by the stage count: with -12 dB and three stages,
		// every stage applies -4 dB, and the three in series add back to -12 dB.
		if (inLow.isModified())
			lowLevel = (float) AudioMath.dbToLevel(inLow.read() / nbStages);
		if (inMid.isModified())
			midLevel = (float) AudioMath.dbToLevel(inMid.read() / nbStages);
		if (inHigh.isModified())
			highLevel = (float) AudioMath.dbToLevel(inHigh.read() / nbStages);
	}

	@Override
	protected DjEngine[][] createStates(int nbChans) {
		DjEngine[][] result = new DjEngine[nbChans][nbStages];
		for (DjEngine[] chain : result)
			for (int i = 0; i < nbStages; i++)
				chain[i] = new DjEngine(inLowCut.read(), inHighCut.read());
		return result;
	}

	@Override
	public void process(DjEngine[] chain, float[] input, float[] output) {
		if (low.length != input.length) {
			low = new float[input.length];
			mid = new float[input.length];
			high = new float[input.length];
		}
		// The first stage splits the input, and each later stage splits the sum left by the one
		// before. split reads output before the sum loop overwrites it.
		System.arraycopy(input, 0, output, 0, input.length);
		for (DjEngine engine : chain) {
			engine.setLowLevel(lowLevel);
			engine.setMidLevel(midLevel);
			engine.setHighLevel(highLevel);
			engine.split(output, low, mid, high);
			for (int i = 0; i < output.length; i++)
				output[i] = low[i] + mid[i] + high[i];
		}
	}
}
