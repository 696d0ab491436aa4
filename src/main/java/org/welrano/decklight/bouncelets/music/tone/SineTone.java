package org.welrano.decklight.bouncelets.music.tone;

import org.welrano.decklight.bouncelets.music.Tone;

/**
 * Exact sine tone that applies Math.sin at the midpoint of the begin and end times, with the angle
 * counted in whole turns.
 */
public class SineTone extends Tone {

  @Override
  public double getSample(final double offTime, final double begTime, final double endTime) {
    final double angle = getAngle((begTime + endTime) / 2);
    return Math.sin(angle * 2 * Math.PI);
  }

}
