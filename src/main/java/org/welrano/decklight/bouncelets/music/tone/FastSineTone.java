/*
 * Sine tone that reads from a table filled once in the constructor instead of calling Math.sin for
 * every sample.
 */
package org.welrano.decklight.bouncelets.music.tone;

import org.welrano.decklight.bouncelets.music.Tone;

public class FastSineTone extends Tone {

  private final double[] values;

  public FastSineTone(final int resolution) {
    values = new double[resolution];
    for (int i = 0; i < resolution; i++) {
      values[i] = Math.sin((i * Math.PI * 2) / resolution);
    }
  }

  @Override
  public double getSample(final double offTime, final double begTime, final double endTime) {
    final double angle = getAngle((begTime + endTime) / 2);
    // The angle in turns is scaled to an index, truncated and wrapped; with 1024 entries an angle
    // of 0.25 gives index 256, which holds 1.0.
    final int index = (int) (angle * values.length) % values.length;
    return values[index];
  }


}
