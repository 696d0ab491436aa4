/*
 * Places a wave-domain detune between the source and target ports with a block size of 1, and
 * exposes its shift amount as one slider.
 */
package org.welrano.pitchbox.effects;

import javax.swing.JPanel;

import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.pitchbox.Engine;

public class Detune extends SoundEffect
{
  private org.welrano.decklight.bouncelets.audio.effect.wave.pitch.Detune detune;

  @Override
  public void initEngine(Engine engine)
  {
    super.init(engine, PowerOf2.p1);

    detune = new org.welrano.decklight.bouncelets.audio.effect.wave.pitch.Detune();
    engine.addBouncelets(detune);
    
    engine.connect(sourcePort, detune.inAudio);
    engine.connect(detune.outAudio, targetPort);
  }

  @Override
  public void initGui(Engine engine, JPanel panel)
  {
    // The range is -500 to +500 with the slider starting at -140; detune is assigned only in
    // initEngine, so that must run before this.
    super.addDoubleSliderCbrt(
        engine,
        panel,
        detune.inShift,
        "Shift amount: ",
        -500.0, +500.0,
        -140.0);
  }

}
