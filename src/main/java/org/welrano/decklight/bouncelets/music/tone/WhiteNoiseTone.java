package org.welrano.decklight.bouncelets.music.tone;

import java.util.Random;

import org.welrano.decklight.bouncelets.music.Tone;

/**
 * Noise tone that ignores its times and returns a fresh uniform value in [-1, 1) from its own
 * Random on every call.
 */
public class WhiteNoiseTone extends Tone {

  private final Random rnd = new Random();

  @Override
  public double getSample(final double offTime, final double begTime, final double endTime) {
    return (rnd.nextDouble() * 2.0 - 1.0);
  }

}
