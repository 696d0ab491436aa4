package org.welrano.decklight.bouncelets.music.tone;

import org.welrano.decklight.bouncelets.music.Tone;

/**
 * Tone source bouncelet whose createTone hands a new SquareTone to the output.
 */
public class Square extends ToneSource {

  public Square() {
    super("music.tone.square", "Square tone", "Generate a square tone");
  }

  @Override
  protected Tone createTone() {
    return new SquareTone();
  }

}
