package org.welrano.decklight.bouncelets.music.tone;

import org.welrano.decklight.bouncelets.music.Tone;

/**
 * Tone source bouncelet whose createTone hands a new TriangleTone to the output.
 */
public class Triangle extends ToneSource {

  public Triangle() {
    super("music.tone.triangle", "Triangle tone", "Generate a triangle tone");
  }

  @Override
  protected Tone createTone() {
    return new TriangleTone();
  }

}
