/*
 * Runs the PitchScrew spectrum effect through addFourierEffect at one of three sizes chosen by
 * mode, and blends its dry and wet levels from a Strength slider. The mode comes from initMode or
 * from the Mode combo box, which stores the index and then calls rebuildEngine.
 */
package org.welrano.pitchbox.effects;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.pitchbox.Engine;

public class PitchScrew extends SoundEffect
{
  /**
   * Created once with the object, so every initEngine call passes this same instance to
   * addFourierEffect.
   */
  private org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PitchScrew pitchScrew =
      new org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PitchScrew();
  private int mode = 0;

  @Override
  public void initEngine(Engine engine)
  {
    // Voice, Mixed and Music use block sizes 256, 512 and 1024 with Fourier sizes four times
    // larger. Any mode other than 0 or 1 takes the Music sizes.
    if (mode == 0) {
      super.init(engine, PowerOf2.p256);

      super.addFourierEffect(engine, pitchScrew, PowerOf2.p1024);
    }

    else if (mode == 1) {
      super.init(engine, PowerOf2.p512);

      super.addFourierEffect(engine, pitchScrew, PowerOf2.p2048);
    }

    else {
      super.init(engine, PowerOf2.p1024);

      super.addFourierEffect(engine, pitchScrew, PowerOf2.p4096);
    }
  }

  @Override
  public void initGui(Engine engine, JPanel panel)
  {
    super.addDoubleSliderLinear(engine, panel, "Strength: ", 0.0, 1.0, 1.0,
        new SliderListener() {
          public void apply(Engine engine, double value)
          {
            engine.setInput(pitchScrew.inDryLevel, Math.sqrt(1.0 - value));
            // The wet level is boosted by 1.2: the 1.0 default gives dry 0 and wet 1.2, and 0.5
            // gives about 0.707 and 0.849.
            engine.setInput(pitchScrew.inWetLevel, Math.sqrt(value) * 1.2);
          }
        });

    JLabel label = new JLabel("Mode: ");
    panel.add(label);

    final JComboBox combo = new JComboBox(new String[]{
      "Voice", "Mixed", "Music"
    });
    panel.add(combo);
    combo.setSelectedIndex(mode);
    combo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
        if (!combo.isEnabled())
          return;
        mode = combo.getSelectedIndex();
        rebuildEngine(engine);
      }
    });

  }

  @Override
  public void initMode(SourceMode srcMode)
  {
    if (srcMode == SourceMode.AUDIO_IN) {
      mode = 0;
    }
    else if (srcMode == SourceMode.MIXED) {
      mode = 1;
    }
    else {
      mode = 2;
    }
  }
}
