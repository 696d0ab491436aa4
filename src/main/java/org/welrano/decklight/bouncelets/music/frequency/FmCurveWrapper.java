/*
 * Base for curves that transform another FmCurve, keeping the wrapped source curve for subclasses
 * to read.
 */
package org.welrano.decklight.bouncelets.music.frequency;

import org.welrano.decklight.bouncelets.music.FmCurve;

public abstract class FmCurveWrapper extends FmCurve {

  protected final FmCurve source;

  public FmCurveWrapper(final FmCurve source) {
    this.source = source;
  }

}
