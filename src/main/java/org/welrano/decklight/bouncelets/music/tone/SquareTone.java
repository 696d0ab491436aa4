/*
 * Square wave that is -1 for the first half of each turn and +1 for the second. When a
 * begin-to-end span crosses an edge, it weights the two levels by how much of the span lies on
 * each side.
 */
package org.welrano.decklight.bouncelets.music.tone;

import org.welrano.decklight.bouncelets.music.Tone;

public class SquareTone extends Tone {

  @Override
  public double getSample(final double offTime, final double begTime, final double endTime) {
    final double begAngle = getAngle(begTime);
    final double endAngle = getAngle(endTime);

    if (endAngle < 0.5 && begAngle < 0.5) {
      return -1.0;
    }
    // Rising edge inside the span: for example, begin 0.4 and end 0.7 give (-0.1 + 0.2) / 0.3,
    // about 0.333.
    if (endAngle >= 0.5 && begAngle < 0.5) {
      final double prevWeight = 0.5 - begAngle;
      final double nextWeight = endAngle - 0.5;
      final double total = endAngle - begAngle;
      return (-1.0 * prevWeight + 1.0 * nextWeight) / total;
    }
    // The span wraps past the end of the turn, so 1.0 is added to end to get its length; for
    // example, begin 0.9 and end 0.1 give (0.1 - 0.1) / 0.2 = 0.
    if (endAngle < 0.5 && begAngle >= 0.5) {
      final double prevWeight = 1.0 - begAngle;
      final double nextWeight = endAngle;
      final double total = (endAngle + 1.0) - begAngle;
      return (1.0 * prevWeight - 1.0 * nextWeight) / total;
    }
    return 1.0;
  }

}
