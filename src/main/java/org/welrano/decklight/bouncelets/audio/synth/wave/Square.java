/*
 * Square oscillator that outputs -1 in the first half of the phase and +1 in the second, mixing
 * both by time when a step crosses an edge.
 */
package org.welrano.decklight.bouncelets.audio.synth.wave;

public class Square extends PeriodicWave {

  public Square() {
    super("audio.synth.wave.square", "Generate a square wave", "Square wave");
  }

  @Override
  protected double waveFunction(double prevAngle, double nextAngle) {
    if (nextAngle < 0.5 && prevAngle < 0.5)
      return -1;
    // Rising edge inside the step: with prev 0.45 and next 0.55, the weights are 0.05 each over a
    // span of 0.1, giving 0.
    if (nextAngle >= 0.5 && prevAngle < 0.5) {
      final double prevWeight = 0.5 - prevAngle;
      final double nextWeight = nextAngle - 0.5;
      final double total = nextAngle - prevAngle;
      return (-1 * prevWeight + 1 * nextWeight) / total;
    }
    // Here the step wrapped past 1 into the low half, so the span is next + 1 - prev.
    if (nextAngle < 0.5 && prevAngle >= 0.5) {
      final double prevWeight = 1 - prevAngle;
      final double nextWeight = nextAngle;
      final double total = nextAngle + 1 - prevAngle;
      return (1 * prevWeight - 1 * nextWeight) / total;
    }
    return 1;
  }
}
