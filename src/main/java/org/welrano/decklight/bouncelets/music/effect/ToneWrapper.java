/*
 * Base for the tones that effects return: it keeps the effect and the source, reports the source
 * period unless a subclass changes it, and merges change times.
 */
package org.welrano.decklight.bouncelets.music.effect;

import org.welrano.decklight.bouncelets.music.Tone;

public abstract class ToneWrapper extends Tone {

	protected final ToneEffect effect;
	protected final Tone source;

	public ToneWrapper(ToneEffect effect, Tone source) {
		this.effect = effect;
		this.source = source;
	}

	@Override
	public double getPeriod() {
		return source.getPeriod();
	}

	@Override
	public double getLastChangeTime() {
		// Takes the later of the two times, so a change to the effect's parameters counts as a
		// change of this tone even though the wrapper object stays the same.
		return max(source.getLastChangeTime(), effect.getLastChangeTime());
	}

}
