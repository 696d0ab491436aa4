/*
 * Base for effects that wrap an input tone in a transformed Tone and publish it on the output
 * port. Each cycle, subclasses first apply changed parameters through updateParameters. A changed
 * input tone is then wrapped anew through createTranform, and updateTone runs beforehand only when
 * that tone changed later than this effect. lastChangeTime records when either the parameters or
 * the wrapped tone last changed, and ToneWrapper exposes it.
 */
package org.welrano.decklight.bouncelets.music.effect;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.music.Tone;
import org.welrano.decklight.bouncelets.music.ports.InTone;
import org.welrano.decklight.bouncelets.music.ports.OutTone;
import org.welrano.utils.Log;

public abstract class ToneEffect extends Bouncelet {

	public InTone inTone = new InTone("in", "Input tone");
	public OutTone outTone = new OutTone("out", "Output tone");

	public ToneEffect(String name, String description) {
		super(name, description);
	}

	private Tone result;

	/**
	 * Timestamp in graph time that wrappers merge with their source's change time.
	 */
	private double lastChangeTime = 0;

	protected abstract boolean isModified();

	protected boolean isToneModified() {
		return inTone.isModified();
	}

	protected double getLastChangeTime() {
		return lastChangeTime;
	}

	/**
	 * Update parameters before the transform is available.
	 */
	protected abstract void updateParameters();

	/**
	 * Update any internal caches. It may modify the parameters.
	 *
	 */
	protected void updateTone(Tone source) {
		// meant to be overridden if needed
	}

	protected abstract Tone createTranform(Tone source);

	@Override
	public void cycle() {
		// When only parameters change, no new wrapper is written; existing wrappers read the
		// updated fields, and the new timestamp tells consumers that the tone changed.
		if (isModified()) {
			updateParameters();
			lastChangeTime = super.getTime();
			Log.debug("Parameters modified in {0}", this);
		}

		if (isToneModified()) {
			Tone source = inTone.read();
			if (source != null) {
				double toneChangeTime = source.getLastChangeTime();
				// updateTone runs only for a source newer than the last change seen here.
				if (toneChangeTime > lastChangeTime) {
					lastChangeTime = toneChangeTime;
					updateTone(source); // can update the parameters...
				}

				result = createTranform(source);
				outTone.write(result);

				// Overwrites any timestamp taken from the source with the current time, marking
				// the rewrap.
				lastChangeTime = super.getTime();
				Log.debug("Source tone modified in {0}", this);
			}

		} else {
			// A null input tone goes down the other branch, so it writes nothing and leaves the
			// output flag as it was.
			outTone.setModified(false);
		}

	}

}
