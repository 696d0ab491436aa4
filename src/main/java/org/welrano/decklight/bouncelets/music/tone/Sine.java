/*
 * Tone source for a sine wave that picks either the exact SineTone or a 1024-entry FastSineTone,
 * depending on the fast input.
 */
package org.welrano.decklight.bouncelets.music.tone;

import org.welrano.decklight.bouncelets.music.Tone;
import org.welrano.decklight.ports.InBoolean;

public class Sine extends ToneSource {

  public InBoolean inFast = new InBoolean("fast", "Use fast approximation", false);

  public Sine() {
    super("music.tone.sine", "Sine tone", "Generate a sine tone");
  }

  @Override
  public void cycle() {
    // Emptying the output makes the base cycle, which builds a tone only when the output holds
    // none, create one of the newly chosen kind.
    if (inFast.isModified()) {
      outTone.clear();
    }
    super.cycle();
  }

  @Override
  protected Tone createTone() {
    if (inFast.read()) {
      return new FastSineTone(1024);
    }
    return new SineTone();
  }
}
