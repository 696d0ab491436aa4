/*
 * Base bouncelet for effects that turn an input frequency modulation curve into a derived output
 * curve. Each cycle first refreshes cached parameters when isModified reports a change. Then, only
 * when the curve check reports a change, it reads the input, builds a new transform over it with
 * createTranform and writes that transform to the output.
 */
package org.welrano.decklight.bouncelets.music.frequency;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.music.FmCurve;
import org.welrano.decklight.bouncelets.music.ports.InFmCurve;
import org.welrano.decklight.bouncelets.music.ports.OutFmCurve;

public abstract class FmEffect extends Bouncelet {

  public InFmCurve inFmCurve = new InFmCurve("in", "Input frequency modulation curve");

  public OutFmCurve outFmCurve = new OutFmCurve("out", "Output frequency modulation curve");

  private FmCurve result;

  public FmEffect(final String name, final String description) {
    super(name, description);
  }

  protected abstract boolean isModified();

  protected boolean isCurveModified() {
    return inFmCurve.isModified();
  }

  protected abstract void updateParameters();

  protected abstract FmCurve createTranform(final FmCurve source);

  @Override
  public void cycle() {
    // Parameters are refreshed before any rebuild, so a transform created in the same cycle sees
    // current values.
    if (isModified()) {
      updateParameters();
    }
    // A parameter change alone does not rebuild or rewrite the output curve.
    if (isCurveModified()) {
      final FmCurve source = inFmCurve.read();
      result = createTranform(source);
      outFmCurve.write(result);
    }
  }

}
