package org.welrano.pitchbox.effects;

import javax.swing.JPanel;

import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.pitchbox.Engine;

public class NoiseGate extends SoundEffect
{
  private org.welrano.decklight.bouncelets.audio.effect.spectrum.noise.NoiseGate noiseGate;

  @Override
  public void initEngine(Engine engine)
  {
    super.init(engine, PowerOf2.p128);

    noiseGate = new org.welrano.decklight.bouncelets.audio.effect.spectrum.noise.NoiseGate();
    // The Fourier size 512 is four times the 128 block size.
    super.addFourierEffect(engine, noiseGate, PowerOf2.p512);
  }

  @Override
  public void initGui(Engine engine, JPanel panel)
  {
    // Linear threshold range -60..-40, starting midway at -50.
    super.addDoubleSliderLinear(
        engine,
        panel,
        noiseGate.inThreshold,
        "Threshold",
        -60.0, -40.0,
        -50.0);
  }

}
