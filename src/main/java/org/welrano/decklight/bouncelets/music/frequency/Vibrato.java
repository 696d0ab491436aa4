/*
 * Frequency effect that multiplies the incoming curve's ratio by an oscillation read from a
 * modulator tone. updateParameters caches the frequency and amplitude in fields. The returned
 * wrapper reads those fields on every call, so later parameter changes reach a curve that has
 * already been written without rebuilding it. The curve itself is rebuilt only when the input
 * curve or the modulator tone changes.
 */
package org.welrano.decklight.bouncelets.music.frequency;

import org.welrano.decklight.bouncelets.music.FmCurve;
import org.welrano.decklight.bouncelets.music.Tone;
import org.welrano.decklight.bouncelets.music.ports.InTone;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;

public class Vibrato extends FmEffect {

  public InTone inModulator = new InTone("tone", "Modulation tone");

  public InDouble inFrequency = new InDouble("frequency", "Modulation frequency", 4.0, 0.01, 100.0);

  public InDouble inAmplitude =
      new InDouble("amplitude", "Modulation amplitude [octave]", 1.0 / 24.0, 0.0, 1.0);

  private double timeRatio;

  private double amplitude;

  public Vibrato() {
    super("music.frequency.vibrato", "Modulate the frequency curve using a tone");

    // The frequency control moves on a base-2 logarithmic scale across its 0.01 to 100 range.
    inFrequency.setScaleType(ScaleType.LOG2);
    inFrequency.setSkillType(SkillType.SIMPLIFIED);
    inAmplitude.setSkillType(SkillType.SIMPLIFIED);
  }

  @Override
  protected boolean isModified() {
    if (inFrequency.isModified() || inAmplitude.isModified()) {
      return true;
    }
    return false;
  }

  @Override
  protected boolean isCurveModified() {
    if (super.isCurveModified() || inModulator.isModified()) {
      return true;
    }
    return false;
  }

  @Override
  protected void updateParameters() {
    // Frequency is kept as a ratio to 440 that scales time before the modulator is sampled; the
    // default 4.0 gives about 0.00909.
    timeRatio = inFrequency.read() / 440.0;
    amplitude = inAmplitude.read();
  }

  @Override
  protected FmCurve createTranform(final FmCurve source) {
    final Tone modulator = inModulator.read();
    return new FmCurveWrapper(source) {
      @Override
      public double getRatio(final double offTime, final double elapsed) {
        final double scaledElapsed = elapsed * timeRatio;
        final double scaledOffTime = offTime * timeRatio;
        // Begin and end are given the same scaled time, so the modulator is sampled at a single
        // point.
        double modulation = modulator.getSample(scaledOffTime, scaledElapsed, scaledElapsed);
        // offset in octaves to frequency ratio
        modulation = Math.pow(2.0, modulation * amplitude);
        return source.getRatio(offTime, elapsed) * modulation;
      }
    };
  }

}
