package org.welrano.decklight.bouncelets.music.tone;

import org.welrano.decklight.bouncelets.music.Tone;

/**
 * Saw wave that maps angles from 0..1 onto -1..1 and averages the values at the begin and end
 * times.
 */
public class SawTone extends Tone {

  @Override
  public double getSample(final double offTime, final double begTime, final double endTime) {
    final double begAngle = getAngle(begTime);
    final double endAngle = getAngle(endTime);

    final double prev = (begAngle - 0.5) / 0.5;
    final double next = (endAngle - 0.5) / 0.5;

    // For example, angles 0.25 and 0.75 map to -0.5 and 0.5, which average to 0.
    return (prev + next) / 2;
  }

}
