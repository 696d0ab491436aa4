/*
 * Splits each input channel into ten frequency bands, using one EqualizerEngine per channel built
 * from Butterworth bandpass filters, and writes every band as its own output channel. cycle calls
 * createStates when there are no engines yet, when the channel count changes or when any band or
 * zeroflat input reports a modification. It then hands each input channel, with a ten-slot view of
 * that channel's outputs, to the engine's split. createStates turns the dB levels into linear
 * gains and a base gain. The states and outChan fields persist between cycles.
 */
package org.welrano.decklight.bouncelets.audio.effect.wave.filter.flow;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.AudioMath;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.effect.wave.filter.ButterworthEngine;
import org.welrano.decklight.bouncelets.audio.effect.wave.filter.EqualizerEngine;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InBoolean;
import org.welrano.decklight.ports.InDouble;

/**
 * Splits audio wave into 10 bands.
 *
 */
public class BandSplitter extends Bouncelet {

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

	public OutAudio outAudio = new OutAudio("out", "Output audio wave (contains 10 times the number of channels of the input audio wave)");

	/**
	 * Band inputs are in frequency order, so index i matches filter i and getBand(i).
	 */
	private InDouble[] inBands;

	private EqualizerEngine[] states;
	private float[][] outChan;

	public BandSplitter() {

		super("audio.effect.wave.filter.flow.bandsplit", "Ten band butterworth-based splitter");

		super.setSkillType(SkillType.ADVANCED);

		inBands = new InDouble[] { inBand0, inBand1, inBand2, inBand3, inBand4, inBand5, inBand6, inBand7, inBand8, inBand9 };

		for (InDouble inBand : inBands)
			inBand.setSkillType(SkillType.ADVANCED);
	}

	public InDouble getBand(int i) {
		return inBands[i];
	}

	private boolean checkForChanges() {

		for (InDouble inBand : inBands)
			if (inBand.isModified())
				return true;

		return inZeroFlat.isModified();
	}

	private EqualizerEngine[] createStates(int nbChans) {

		double baseGain = 0.0d;

		// With zeroflat on, baseGain starts at infinity and ends as the smallest band gain, so
		// equal bands give all-zero subgains. Otherwise it starts at 0, and only a gain below 0
		// can lower it.
		if (inZeroFlat.read())
			baseGain = Double.POSITIVE_INFINITY;

		// Into linear
		double[] gains = new double[10];

		for (int i = 0; i < 10; ++i) {
			gains[i] = AudioMath.dbToLevel(inBands[i].read());
			if (gains[i] < baseGain)
				baseGain = gains[i];
		}

		// Subgains only
		for (int i = 0; i < 10; ++i)
			gains[i] -= baseGain;

		// When the channel count matches, the existing engines are kept and receive the new gains
		// through update, so their filter objects are reused.
		EqualizerEngine[] result = states;

		if (result == null || result.length != nbChans) {

			result = new EqualizerEngine[nbChans];

			for (int c = 0; c < nbChans; ++c) {

				// Nine boundaries give ten filters: 1 to 43 Hz, eight middle bands, and 11025 Hz
				// to MAX_FREQUENCY. Each channel gets its own filter objects.
				ButterworthEngine[] filters = new ButterworthEngine[frequencies.length + 1];

				// Lowest band
				filters[0] = ButterworthEngine.getBandpassFilter(1, frequencies[0]);

				// Middle bands
				for (int i = 1; i < filters.length - 1; ++i)
					filters[i] = ButterworthEngine.getBandpassFilter(frequencies[i - 1], frequencies[i]);

				// Highest band
				filters[filters.length - 1] = ButterworthEngine.getBandpassFilter(frequencies[frequencies.length - 1], AudioConfig.MAX_FREQUENCY);

				// The same gains array is passed to every channel's engine.
				result[c] = new EqualizerEngine(filters, gains, baseGain);
			}
		} else
			for (int c = 0; c < nbChans; ++c)
				result[c].update(baseGain, gains);

		return result;
	}

	@Override
	public void cycle() {

		WaveData inWave = inAudio.read();

		// The null and length checks force a rebuild on the first cycle and on any channel count
		// change. createStates reads the old states, so the field is replaced only after it
		// returns.
		if (states == null || states.length != inWave.nbChannels || checkForChanges())
			states = createStates(inWave.nbChannels);

		// Output is num_orig_channel * 10
		int outChannels = inWave.nbChannels * inBands.length;

		outAudio.prepare(outChannels, inWave.nbFrames, inWave.windowing);

		WaveData outWave = outAudio.get();

		for (int chan = 0; chan < inWave.nbChannels; ++chan) {

			// outChan holds ten references that are reused for every channel and every cycle. Its
			// slots are overwritten with the current channel's outputs.
			if (outChan == null)
				outChan = new float[inBands.length][];

			// Channel c band i lands at output index c*10+i: stereo input gives 20 outputs, and
			// channel 1 band 3 is index 13.
			for (int i = 0; i < inBands.length; ++i)
				outChan[i] = outWave.data[chan * inBands.length + i];

			// 1 of N split
			states[chan].split(inWave.data[chan], outChan);
		}
	}
}
