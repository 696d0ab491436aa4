/*
 * Triangle wave that averages the wave values at the begin and end angles.
 */
package org.welrano.decklight.bouncelets.music.tone;

import org.welrano.decklight.bouncelets.music.Tone;

public class TriangleTone extends Tone {

  @Override
  public double getSample(final double offTime, final double begTime, final double endTime) {
    final double begAngle = getAngle(begTime);
    final double endAngle = getAngle(endTime);

    return (wave(begAngle) + wave(endAngle)) / 2;
  }

  private double wave(double angle) {
    // The quarter-turn shift starts the wave at 0 and rising: angle 0 gives 0.0, angle 0.25 gives
    // 1.0 and angle 0.75 gives -1.0.
    angle += 0.25;
    if (angle > 1) {
      angle -= 1;
    }
    if (angle < 0.5) {
      return (angle * 4.0) - 1.0;
    }
    return (1.0 - angle) * 4.0 - 1.0;
  }

}
