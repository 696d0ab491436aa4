package org.welrano.decklight.bouncelets.music.tone;

import org.welrano.decklight.bouncelets.music.Tone;

/**
 * Tone source bouncelet whose createTone hands a new WhiteNoiseTone to the output.
 */
public class WhiteNoise extends ToneSource {

  public WhiteNoise() {
    super("music.tone.whitenoise", "White noise",
        "Generate a white noise tone");
  }

  @Override
  protected Tone createTone() {
    return new WhiteNoiseTone();
  }


}
