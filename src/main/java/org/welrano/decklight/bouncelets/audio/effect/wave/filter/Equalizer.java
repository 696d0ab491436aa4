package org.welrano.decklight.bouncelets.audio.effect.wave.filter;

import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.AudioMath;
import org.welrano.decklight.bouncelets.audio.base.AudioStateWaveBouncelet;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.ports.InBoolean;
import org.welrano.decklight.ports.InDouble;

/**
 * Ten band butterworth-based equalizer: the bands, gains and engines of flow.BandSplitter, with
 * the ten bands of each channel summed back into one wave.
 */
public class Equalizer extends AudioStateWaveBouncelet<EqualizerEngine> {

	// Band boundaries (hz)
	private final double[] frequencies = new double[] { 43.0, 86.0, 172.0, 345.0, 689.0, 1378.0, 2756.0, 5512.0, 11025.0 };

	public InAudio inAudio = new InAudio("in", "Input audio wave");

	// From lowest frequencies
	public InDouble inBand0 = new InDouble("band0", "[0-43 Hz]", 0, -100, 20);
	public InDouble inBand1 = new InDouble("band1", "[43-86 Hz]", 0, -100, 20);
	public InDouble inBand2 = new InDouble("band2", "[86-172 Hz]", 0, -100, 20);
	public InDouble inBand3 = new InDouble("band3", "[172-345 Hz]", 0, -100, 20);
	public InDouble inBand4 = new InDouble("band4", "[345-689 Hz]", 0, -100, 20);
	public InDouble inBand5 = new InDouble("band5", "[689-1378 Hz]", 0, -100, 20);
	public InDouble inBand6 = new InDouble("band6", "[1378-2756 Hz]", 0, -100, 20);
	public InDouble inBand7 = new InDouble("band7", "[2756-5512 Hz]", 0, -100, 20);
	public InDouble inBand8 = new InDouble("band8", "[5512-11025 Hz]", 0, -100, 20);
	public InDouble inBand9 = new InDouble("band9", "[11025-22050 Hz]", 0, -100, 20);

	public InBoolean inZeroFlat = new InBoolean("zeroflat", "Force zero phase response when flat", false);

	public OutAudio outAudio = new OutAudio("out", "Output audio wave");

	private final InDouble[] inBands;

	/** Scratch bands of one channel, reused for every channel and cycle. */
	private float[][] bands;

	public Equalizer() {
		super("audio.effect.wave.filter.equalizer", "Ten band butterworth-based equalizer");

		inBands = new InDouble[] { inBand0, inBand1, inBand2, inBand3, inBand4, inBand5, inBand6, inBand7, inBand8, inBand9 };
		bands = new float[inBands.length][0];
	}

	/**
	 * Valid indices are 0 to 9.
	 */
	public InDouble getBand(int i) {
		return inBands[i];
	}

	@Override
	public boolean checkForChanges() {
		for (InDouble inBand : inBands)
			if (inBand.isModified())
				return true;
		return inZeroFlat.isModified();
	}

	@Override
	protected EqualizerEngine[] createStates(int nbChans) {
		// Same gain model as BandSplitter: the base gain is 0, or the smallest band gain when
		// zeroflat is on, and every band keeps only its gain above the base.
		double baseGain = inZeroFlat.read() ? Double.POSITIVE_INFINITY : 0.0d;
		double[] gains = new double[inBands.length];
		for (int i = 0; i < gains.length; ++i) {
			gains[i] = AudioMath.dbToLevel(inBands[i].read());
			if (gains[i] < baseGain)
				baseGain = gains[i];
		}
		for (int i = 0; i < gains.length; ++i)
			gains[i] -= baseGain;

		// Filters are rebuilt only when the channel count changes; otherwise the engines take the
		// new gains.
		if (states != null && states.length == nbChans) {
			for (EqualizerEngine engine : states)
				engine.update(baseGain, gains);
			return states;
		}
		EqualizerEngine[] result = new EqualizerEngine[nbChans];
		for (int c = 0; c < nbChans; ++c) {
			ButterworthEngine[] filters = new ButterworthEngine[frequencies.length + 1];
			filters[0] = ButterworthEngine.getBandpassFilter(1, frequencies[0]);
			for (int i = 1; i < filters.length - 1; ++i)
				filters[i] = ButterworthEngine.getBandpassFilter(frequencies[i - 1], frequencies[i]);
			filters[filters.length - 1] = ButterworthEngine.getBandpassFilter(frequencies[frequencies.length - 1], AudioConfig.MAX_FREQUENCY);
			result[c] = new EqualizerEngine(filters, gains, baseGain);
		}
		return result;
	}

	@Override
	public void process(EqualizerEngine state, float[] input, float[] output) {
		if (bands[0].length != input.length)
			bands = new float[inBands.length][input.length];
		state.split(input, bands);
		// split scales every band by N / 2 for BandMerger; the sum takes that scale off again.
		float scale = 2f / bands.length;
		for (int i = 0; i < output.length; i++) {
			float sum = 0;
			for (float[] band : bands)
				sum += band[i];
			output[i] = sum * scale;
		}
	}
}
