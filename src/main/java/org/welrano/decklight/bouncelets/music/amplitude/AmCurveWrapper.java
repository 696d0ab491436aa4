/*
 * Base for amplitude curves computed from another curve, which subclasses reach through source.
 */
package org.welrano.decklight.bouncelets.music.amplitude;

import org.welrano.decklight.bouncelets.music.AmCurve;

public abstract class AmCurveWrapper extends AmCurve {

	/** The source curve. */
	protected final AmCurve source;

	public AmCurveWrapper(AmCurve source) {
		this.source = source;
	}

}
