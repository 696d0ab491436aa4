/*
 * Turns the phase-locked vocoder into a single-result pitch shifter: each frequency is multiplied
 * by the ratio, and both frequency limits are divided by it so that shifted frequencies stay
 * within MIN_FREQ and MAX_FREQ.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch;

import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;

public class PitchShiftVocoder extends PhaseLockedVocoder {

  public InDouble inRatio = new InDouble("ratio", "Pitch shift ratio", 1.0, 0.25, 4.0);

  private double ratio;

  public PitchShiftVocoder() {
    super("audio.effect.spectrum.pitch.pitchshift-vocoder", "Change the pitch without affecting the speed");
    inRatio.setSkillType(SkillType.SIMPLIFIED);
    inRatio.setScaleType(ScaleType.LOG2);
  }

  @Override
  protected void setup() {
    // The ratio is cached before delegating, so the base setup and later frequency callbacks use
    // the current value.
    if (inRatio.isModified()) {
      ratio = inRatio.read();
    }
    super.setup();
  }

  @Override
  protected int getNumberOfResults() {
    return 1;
  }

  @Override
  protected double getModifiedFreq(int resultNum, double freq) {
    return freq * ratio;
  }

  @Override
  protected double minFreq() {
    // With ratio 2, the lowest accepted frequency is MIN_FREQ / 2, which lands exactly on MIN_FREQ
    // after shifting.
    return MIN_FREQ / ratio;
  }

  @Override
  protected double maxFreq() {
    return MAX_FREQ / ratio;
  }
}
