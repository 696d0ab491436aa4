/*
 * Wraps the incoming amplitude curve with an attack-decay-sustain-release gain. The gain is
 * computed on every call from the current port values, so parameter edits also reshape curves
 * already handed out, and updateParameters() has nothing to store. A negative offTime means the
 * note is still held; otherwise the time since release drives the fade.
 */
package org.welrano.decklight.bouncelets.music.amplitude;

import org.welrano.decklight.bouncelets.music.AmCurve;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;

/**
 * Applies an enveloppe to notes.
 */
public class Enveloppe extends AmEffect {

	/** Input: attack. */
	public InDouble inAttack = new InDouble("attack", "Attack [s]", 0.005, 0.0, 10.0);

	/** Input: decay. */
	public InDouble inDecay = new InDouble("decay", "Decay [s]", 0.1, 0.0, 10.0);

	/** Input: sustain. */
	public InDouble inSustain = new InDouble("sustain", "Sustain level [%/100]", 0.7, 0.0, 1.0);

	/** Input: release. */
	public InDouble inRelease = new InDouble("release", "Release [s]", 1.5, 0.0, 50.0);

	/**
	 * Instantiates the enveloppe.
	 */
	public Enveloppe() {
		super("music.amplitude.enveloppe", "Generates an Attack-Decay-Sustain-Release enveloppe around notes");
		inAttack.setScaleType(ScaleType.LOG2);
		inDecay.setScaleType(ScaleType.LOG2);
		inRelease.setScaleType(ScaleType.LOG2);
		inAttack.setSkillType(SkillType.SIMPLIFIED);
		inDecay.setSkillType(SkillType.SIMPLIFIED);
		inSustain.setSkillType(SkillType.SIMPLIFIED);
		inRelease.setSkillType(SkillType.SIMPLIFIED);
	}

	@Override
	protected boolean isModified() {
		if (inAttack.isModified() || inDecay.isModified() || inSustain.isModified() || inRelease.isModified()) {
			return true;
		}
		return false;
	}

	@Override
	protected void updateParameters() {
	}

	@Override
	protected AmCurve createTranform(AmCurve source) {

		return new AmCurveWrapper(source) {

			@Override
			public double getAmplitude(double offTime, double time) {
				double curve = getCurve(offTime, time);
				// A zero gain skips calling the source curve.
				if (curve != 0.0) {
					return source.getAmplitude(offTime, time) * curve;
				} else {
					return 0.0;
				}
			}

		};
	}

	private double getCurve(double offTime, double time) {
		boolean isOn = offTime < 0.0;
		if (isOn) {
			double attack = inAttack.read();
			double decay = inDecay.read();
			// A zero attack jumps straight to full level, which also avoids dividing by zero.
			if (time <= attack) {
				// Attack
				return attack > 0.0 ? time / attack : 1.0;
			} else if (time <= attack + decay) {
				// Decay
				double fall = (1.0 - inSustain.read());
				// With attack 0.005, decay 0.1 and sustain 0.7, time 0.055 gives 1 - 0.05/0.1 *
				// 0.3 = 0.85. A zero decay never reaches this branch.
				return 1.0 - (time - attack) / decay * fall;
			} else {
				// Sustain @ decay
				return inSustain.read();
			}

		} else {
			// Release
			time -= offTime;
			double release = inRelease.read();
			double sustain = inSustain.read();
			// The fade starts from the sustain level, not from the level reached at note-off. With
			// release 1.5 and sustain 0.7, 0.75 s after release gives 0.35. A zero release returns
			// 0.0 at once.
			if (time < release) {
				// Sustain @ note-off
				return sustain * (1.0 - time / release);
			} else {
				// Release @ 0.0
				return 0.0;
			}
		}

	}

}
