/*
 * Base bouncelet for tone generators. Each cycle writes a tone from createTone only while the
 * output holds none; otherwise it clears the output's modified flag, so downstream sees no change.
 * A subclass therefore builds its tone once unless it empties the output.
 */
package org.welrano.decklight.bouncelets.music.tone;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.music.Tone;
import org.welrano.decklight.bouncelets.music.ports.OutTone;
import org.welrano.utils.Log;

public abstract class ToneSource extends Bouncelet {

  public OutTone outTone;

  public ToneSource(final String name, final String outDescr, final String description) {
    super(name, description);
    outTone = new OutTone("out", outDescr);
  }

  protected abstract Tone createTone();

  @Override
  public void cycle() {
    if (outTone.get() == null) {
      Log.debug("{0} creating tone", this);
      outTone.write(createTone());
    } else {
      outTone.setModified(false);
    }
  }

}
