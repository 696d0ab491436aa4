package org.welrano.decklight.bouncelets.music.tone;

import org.welrano.decklight.bouncelets.music.Tone;

/**
 * Tone source bouncelet whose createTone hands a new SawTone to the output.
 */
public class Saw extends ToneSource {

  public Saw() {
    super("music.tone.saw", "Saw tone", "Generate a saw tone");
  }

  @Override
  protected Tone createTone() {
    return new SawTone();
  }
}
