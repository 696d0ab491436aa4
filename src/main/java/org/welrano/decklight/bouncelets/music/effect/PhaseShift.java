/*
 * Delays a tone by a fraction of its own period, with the shift given in multiples of π. The
 * wrapper keeps the source period in a cache and refreshes it only when the source reports a later
 * change time, then adds the offset to every time it passes on.
 */
package org.welrano.decklight.bouncelets.music.effect;

import org.welrano.decklight.bouncelets.music.Tone;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;

public class PhaseShift extends ToneEffect {

	/**
	 * A range of 0 to 2 π covers one full period.
	 */
	public InDouble inShift = new InDouble("shift", "Phase shift [\u03c0]", 1, 0, 2);

	public PhaseShift() {
		super("music.effect.phaseshift", "Shift the phase of the tone");
		inShift.setSkillType(SkillType.SIMPLIFIED);
	}

	private double shift;

	@Override
	protected boolean isModified() {
		return inShift.isModified();
	}

	@Override
	protected void updateParameters() {
		shift = inShift.read();
	}

	@Override
	protected Tone createTranform(Tone source) {
		return new ToneWrapper(this, source) {
			// Starts at -1 so that the first sample always loads the period.
			private double lastChangeTime = -1;
			private double period = 0;

			@Override
			public double getSample(double offTime, double begTime, double endTime) {
				if (lastChangeTime < source.getLastChangeTime()) {
					lastChangeTime = source.getLastChangeTime();
					period = source.getPeriod();
				}

				// A shift of 1 (π) gives half a period: for a 0.02 s period the offset is 0.01 s.
				double offset = period * shift / 2;

				// A negative offset time is passed on unchanged, so only real offsets move.
				if (offTime >= 0) offTime += offset;

				return source.getSample(offTime, begTime + offset, endTime + offset);
			}

		};
	}

}
