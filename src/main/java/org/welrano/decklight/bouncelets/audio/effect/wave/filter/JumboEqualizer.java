/*
 * Builds a ten-band equalizer from three Equalizer stages in series that all receive the same ten
 * band levels. Each external band level passes through a Double part into a Mul, which scales it
 * by one third. That scaled value feeds the matching band input of every stage. Audio enters the
 * first stage and leaves from the third. getParts, createInternalConnections and the two port
 * methods all index the arrays filled in the constructor.
 */
package org.welrano.decklight.bouncelets.audio.effect.wave.filter;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.signal.Mul;
import org.welrano.decklight.macro.Connector;
import org.welrano.decklight.macro.MacroBouncelet;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

/**
 * Ten bands strong equalizer.
 *
 */
public class JumboEqualizer extends MacroBouncelet {

	private static final int BANDS_COUNT = 10;
	private static final int CASCADE_COUNT = 3;

	private final org.welrano.decklight.bouncelets.signal.values.Double[] levels;
	private final Mul[] multipliers;
	private final Equalizer[] equalizers;

	public JumboEqualizer() {

		super("audio.effect.wave.filter.equalizer-jumbo", "Ten bands strong equalizer");

		levels = new org.welrano.decklight.bouncelets.signal.values.Double[BANDS_COUNT];
		multipliers = new Mul[BANDS_COUNT];

		for (int i = 0; i < BANDS_COUNT; ++i) {
			levels[i] = new org.welrano.decklight.bouncelets.signal.values.Double("band" + i, "Band level", 0, -100, 20);
			multipliers[i] = new Mul();
		}

		equalizers = new Equalizer[CASCADE_COUNT];

		for (int i = 0; i < CASCADE_COUNT; ++i)
			equalizers[i] = new Equalizer();
	}

	@Override
	public Bouncelet[] getParts() {

		// Ten levels, ten multipliers and three stages make 23 parts, laid out as level0, mul0,
		// level1, mul1 and so on, followed by the stages.
		Bouncelet[] result = new Bouncelet[BANDS_COUNT * 2 + CASCADE_COUNT];

		int dst = 0;

		for (int i = 0; i < BANDS_COUNT; ++i) {
			result[dst++] = levels[i];
			result[dst++] = multipliers[i];
		}

		for (int i = 0; i < CASCADE_COUNT; ++i) {
			result[dst++] = equalizers[i];
		}

		return result;
	}

	@Override
	public void createInternalConnections(Connector connector) {

		for (int i = 0; i < BANDS_COUNT; ++i) {
			connector.connect(levels[i].outDouble, multipliers[i].inValue1);

			// Cascade adds 3 times, compensate
			multipliers[i].inValue2.write(1.0d / CASCADE_COUNT);

			// With a band level of 12, each of the three stages receives 4 on that band.
			for (int k = 0; k < CASCADE_COUNT; ++k)
				connector.connect(multipliers[i].outResult, equalizers[k].getBand(i));
		}

		for (int i = 0; i < CASCADE_COUNT - 1; ++i) {
			connector.connect(equalizers[i].outAudio, equalizers[i + 1].inAudio);

			// Force zero phase response on all but the last stage
			equalizers[i].inZeroFlat.write(true);
		}
	}

	@Override
	protected InputPort<?>[] getMacroInputPorts() {

		// Slot 0 is the first stage's audio input, and slots 1 to 10 are the band level inputs in
		// band order.
		InputPort<?>[] result = new InputPort<?>[BANDS_COUNT + 1];

		result[0] = equalizers[0].inAudio;
		for (int i = 0; i < BANDS_COUNT; ++i)
			result[i + 1] = levels[i].inDouble;

		return result;
	}

	@Override
	protected OutputPort<?>[] getMacroOutputPorts() {

		return new OutputPort<?>[] { equalizers[CASCADE_COUNT - 1].outAudio };
	}
}
