/*
 * Scales a tone so that its RMS level over one period hits a fixed target. Because it has no
 * ports, isModified is always false and the measurement runs in createTranform each time a new
 * source tone arrives. The wrapper it returns multiplies every sample by the correction found
 * then.
 */
package org.welrano.decklight.bouncelets.music.effect;

import static java.lang.Math.sqrt;

import org.welrano.decklight.GraphErrorType;
import org.welrano.decklight.bouncelets.music.Tone;
import org.welrano.utils.Severity;

public class Normalize extends ToneEffect {

	public Normalize() {
		super("music.effect.normalize", "Normalize level to 0 dB"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static final int SAMPLING_STEPS = 767;
	/**
	 * This is the RMS of a full-scale sine wave.
	 */
	private static final double NORMAL_LEVEL = sqrt(0.5); // -3 dB

	/**
	 * A field of the effect, not of the wrapper, so each new measurement also changes what
	 * wrappers built earlier return.
	 */
	private double correction;

	@Override
	protected boolean isModified() {
		return false;
	}

	@Override
	protected void updateParameters() {
	}

	@Override
	protected Tone createTranform(Tone source) {
		/* calculate RMS */
		double period = source.getPeriod();
		double energy = 0;
		double lastPos = 0;
		// Splits one period into equal intervals and squares one sample per interval; -1 is passed
		// as the offset and the interval bounds go in as begin and end time.
		for (int i = 0; i < SAMPLING_STEPS; i++) {
			double pos = ((i + 1) * period) / SAMPLING_STEPS;
			double sample = source.getSample(-1, lastPos, pos);
			energy += sample * sample;
			lastPos = pos;
		}
		// Mean of the squares, then its square root, gives the RMS.
		energy = sqrt(energy / SAMPLING_STEPS);

		/* calculate correction */
		correction = 1;
		// Silence has zero energy and keeps a correction of 1, which avoids dividing by zero.
		if (energy > 0) correction = NORMAL_LEVEL / energy;
		super.log(GraphErrorType.Information, Severity.Debug, "Correction: {0}", correction);

		/* adjust */
		return new ToneWrapper(this, source) {
			@Override
			public double getSample(double offTime, double begTime, double endTime) {
				return source.getSample(offTime, begTime, endTime) * correction;
			}
		};
	}
}
