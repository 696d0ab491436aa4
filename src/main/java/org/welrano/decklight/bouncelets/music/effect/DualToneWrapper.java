/*
 * Base tone for two-input effects. Subclasses supply getSample, while the period and the
 * last-change time are combined from both sources and the owning effect.
 */
package org.welrano.decklight.bouncelets.music.effect;

import org.welrano.decklight.bouncelets.audio.base.AudioMath;
import org.welrano.decklight.bouncelets.music.Tone;

public abstract class DualToneWrapper extends Tone {

	protected final DualToneEffect effect;
	protected final Tone source1;
	protected final Tone source2;

	public DualToneWrapper(DualToneEffect effect, Tone source1, Tone source2) {
		this.effect = effect;
		this.source1 = source1;
		this.source2 = source2;

	}

	@Override
	public double getPeriod() {
		double period1 = source1.getPeriod();
		double period2 = source2.getPeriod();
		// This is the least common multiple, found through gcd. If gcd of 2 and 3 is 1, the result
		// is 2*3/1 = 6.
		double common = AudioMath.gcd(period1, period2);
		return period1 * period2 / common;
	}

	@Override
	public double getLastChangeTime() {
		return max(source1.getLastChangeTime(), source2.getLastChangeTime(), effect.getLastChangeTime());
	}
}
