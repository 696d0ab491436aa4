/*
 * Periodic tone built by additive synthesis into a one-period buffer and read back with linear
 * interpolation. The setters only store a value and mark the tone dirty. The buffer is rebuilt on
 * the next getSample, so several changes in a row cost only one synthesis.
 */
package org.welrano.decklight.bouncelets.music.tone;

import java.util.Arrays;

import org.welrano.decklight.bouncelets.audio.base.AudioMath;
import org.welrano.decklight.bouncelets.music.Tone;
import org.welrano.math.FastMath;

public class SynthTone extends Tone {

  /**
   * -180 dB converted to a linear level, used as the cutoff below which harmonics are dropped.
   */
  private static final double MIN_LEVEL = AudioMath.dbToLevel(-180);

  private int samplingSize = 512;

  private int multiplier = 1;

  private double centroid = 0.5;

  private double[] buffer;

  private boolean dirty = true;

  public void setSamplingSize(final int samplingSize) {
    this.samplingSize = samplingSize;
    dirty = true;
  }

  public void setMultiplier(final int multiplier) {
    this.multiplier = multiplier;
    dirty = true;
  }

  public void setCentroid(final double multCentroid) {
    this.centroid = multCentroid;
    dirty = true;
  }

  public boolean isDirty() {
    return dirty;
  }

  private void synth() {
    // The existing buffer is cleared and reused when its length still matches; otherwise a new one
    // is allocated.
    if (buffer != null && buffer.length == samplingSize) {
      Arrays.fill(buffer, 0.0);
    } else {
      buffer = new double[samplingSize];
    }
    for (int harm = 1; harm <= samplingSize / 2; harm++) {
      // With multiplier 2, harmonics 1, 3, 5 and so on are summed; with 1, every harmonic up to
      // half the sampling size is summed.
      if ((harm - 1) % multiplier == 0) {
        // The magic formula to expose CENTROID as 0..1
        // makes harmonics decay slower at higher
        // CENTROID values.
        double exponent = (1.00001 - centroid);
        // The level is harm^(-4(1.00001 - centroid)); at 0.5 this is about harm^-2, so harmonic 3
        // gets about 0.111, while a centroid of 1.0 leaves the levels nearly flat.
        exponent *= -4;
        double level = Math.pow(harm, exponent);
        // For any centroid below 1.00001 the exponent is negative, so levels only fall from here
        // on and the loop can stop.
        if (level < MIN_LEVEL) {
          break;
        }
        // Harmonic harm completes harm whole cycles across the buffer.
        double toRadian = (2 * Math.PI * harm) / samplingSize;
        // Additive synthesis, adding
        // one harmonic at a time.
        for (int i = 0; i < samplingSize; i++) {
          buffer[i] += FastMath.fastSin(i * toRadian) * level;
        }
      }
    }
    // The buffer is then scaled so that its largest absolute sample becomes 1.0.
    double max = 0;
    for (int i = 0; i < samplingSize; i++) {
      if (Math.abs(buffer[i]) > max) {
        max = Math.abs(buffer[i]);
      }
    }
    for (int i = 0; i < samplingSize; i++) {
      buffer[i] /= max;
    }
    dirty = false;
  }

  @Override
  public double getSample(final double offTime, final double begTime, final double endTime) {
    if (dirty) {
      synth();
    }
    // With 512 samples, an angle of 0.5001 gives position 256.0512, blending indices 256 and 257
    // with weights of about 0.95 and 0.05.
    final double position = getAngle((begTime + endTime) / 2) * samplingSize;
    final int index0 = (int) position;
    // The second index wraps, so the last sample blends toward the first.
    final int index1 = (index0 + 1) % samplingSize;
    final float weight1 = (float) (position - index0);
    final float weight0 = 1 - weight1;
    return buffer[index0] * weight0 + buffer[index1] * weight1;
  }

}
