/*
 * Triangle oscillator that averages, at the current and next phase, a shape starting at 0, peaking
 * at +1 at phase 0.25 and bottoming at -1 at 0.75.
 */
package org.welrano.decklight.bouncelets.audio.synth.wave;

public class Triangle extends PeriodicWave {

  public Triangle() {
    super("audio.synth.wave.triangle", "Generate a triangular wave", "Triangular wave");
  }

  @Override
  protected double waveFunction(double prevAngle, double nextAngle) {
    return (wave(prevAngle) + wave(nextAngle)) / 2;
  }

  private double wave(double angle) {
    angle += 0.25;
    // The test is > rather than >=, so phase 0.75 becomes 1.0 and yields -1 from the falling
    // branch.
    if (angle > 1)
      angle -= 1;
    if (angle < 0.5)
      return angle * 4 - 1;
    else
      return (1 - angle) * 4 - 1;
  }
}
