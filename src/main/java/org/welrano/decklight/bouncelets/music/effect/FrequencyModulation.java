/*
 * Warps the time axis of the first tone with a shift table built from the second tone. Depth and
 * resolution changes count as tone changes, so they rebuild both the wrapper and its FmEngine.
 * Between rebuilds, cycle refreshes the current engine whenever the modulator reports a newer
 * change time.
 */
package org.welrano.decklight.bouncelets.music.effect;

import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.ports.InPowerOf2;
import org.welrano.decklight.bouncelets.music.Tone;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;

public class FrequencyModulation extends DualToneEffect {

	private static final double MAX_DEPTH = 5;

	public InDouble inDepth = new InDouble("depth", "Modulation depth", 3.0, 0, MAX_DEPTH);
	public InPowerOf2 inResolution = new InPowerOf2(false, "resolution",
			"Sampling resolution of modulator", PowerOf2.p32);
	private FmEngine cache;
	private int resolution;

	public FrequencyModulation() {
		super("music.effect.fm", "Frequency modulation of first tone by second tone");
		inDepth.setSkillType(SkillType.SIMPLIFIED);
		inResolution.setSkillType(SkillType.EXPERT);
	}

	@Override
	protected boolean isModified() {
		return false;
	}

	@Override
	protected boolean isToneModified() {
		// Routing the depth and resolution ports here, rather than through isModified, makes their
		// changes create a new engine.
		if (super.isToneModified() || inResolution.isModified() || inDepth.isModified()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void updateParameters() {
	}

	@Override
	public void cycle() {
		if (cache != null) {
			// FmEngine.update returns early unless the modulator's change time has advanced, so
			// calling it every cycle only rebuilds on real changes.
			cache.update(inTone2.peek());
		}
		super.cycle();
	}

	@Override
	protected Tone createTranform(final Tone source1, final Tone source2) {

		this.resolution = inResolution.read().intValue();
		// Maps depth 0..5 to a base just above 1. Depth 5 gives 1 + 0.1^0 = 2, and depth 3 gives
		// 1.01, so low settings barely modulate.
		double depth = 1 + Math.pow(0.1, MAX_DEPTH - inDepth.read());
		cache = new FmEngine(resolution, depth);
		cache.update(source2);

		return new DualToneWrapper(this, source1, source2) {

			@Override
			public double getSample(double offTime, double begTime, double endTime) {

				double modPeriod = source2.getPeriod();

				// The phase within the modulator period picks the table entry. The start and end
				// of the interval are shifted separately.
				double begPhase = begTime % modPeriod;
				double resBegTime = begTime + getShift(begPhase, modPeriod);

				double endPhase = endTime % modPeriod;
				double resEndTime = endTime + getShift(endPhase, modPeriod);

				// The shifts can reorder the two ends, so they are swapped to keep begin at or
				// before end.
				if (resEndTime < resBegTime) {
					double temp = resEndTime;
					resEndTime = resBegTime;
					resBegTime = temp;
				}

				return source1.getSample(offTime, resBegTime, resEndTime); 
			}

			private double getShift(double phase, double period) {

				assert phase < period + 1.0e-8;

				// With resolution 32, phase 0.5 of period 1 gives index 16. The modulo folds a
				// phase equal to the period back to 0.
				int index = (int)(resolution * phase / period) % resolution;
				return cache.getShift(index);
			}
		};
	}
}
