/*
 * Sine oscillator that converts the current phase to radians for FastMath.fastSin; the next-phase
 * argument is not used.
 */
package org.welrano.decklight.bouncelets.audio.synth.wave;

import org.welrano.math.FastMath;

public class Sine extends PeriodicWave {

  public Sine() {
    super("audio.synth.wave.sine", "Generate a sine wave", "Sine wave");
  }

  @Override
  protected double waveFunction(double prevAngle, double nextAngle) {
    return FastMath.fastSin(prevAngle * 2 * Math.PI);
  }

}
