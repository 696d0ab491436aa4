/*
 * Saw oscillator that maps phase 0..1 linearly onto -1..1 and averages the values at the current
 * and next phase.
 */
package org.welrano.decklight.bouncelets.audio.synth.wave;

public class Saw extends PeriodicWave {

  public Saw() {
    super("audio.synth.wave.saw", "Generate a saw wave", "Saw wave");
  }

  @Override
  protected double waveFunction(double prevAngle, double nextAngle) {
    final double prev = (prevAngle - 0.5) / 0.5;
    final double next = (nextAngle - 0.5) / 0.5;
    return (prev + next) / 2;
  }

}
