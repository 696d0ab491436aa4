/*
 * Runs the wave-domain flanger with a block size of 1, followed by a Volume of √2 (about 1.414)
 * before the target port. A combo box lists every Flanger.Preset constant and writes the selected
 * one into the flanger's preset input.
 */
package org.welrano.pitchbox.effects;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.effect.base.Volume;
import org.welrano.pitchbox.Engine;

public class Flanger extends SoundEffect
{
  private org.welrano.decklight.bouncelets.audio.effect.wave.time.Flanger flanger;

  @Override
  public void initEngine(Engine engine)
  {
    super.init(engine, PowerOf2.p1);

    flanger = new org.welrano.decklight.bouncelets.audio.effect.wave.time.Flanger();
    Volume volume = new Volume();
    engine.addBouncelets(flanger, volume);
    
    engine.setInput(volume.inVolume, Math.sqrt(2.0));

    engine.connect(sourcePort, flanger.inAudio);
    engine.connect(flanger.outAudio, volume.inAudio);
    engine.connect(volume.outAudio, targetPort);
  }

  @Override
  public void initGui(final Engine engine, JPanel panel)
  {
    JLabel label = new JLabel("Type: ");
    panel.add(label);

    final JComboBox combo = new JComboBox(
        org.welrano.decklight.bouncelets.audio.effect.wave.time.Flanger.Preset.values());
    panel.add(combo);
    combo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
        // get selected item
        Object item = combo.getSelectedItem();
        engine.setInput(flanger.inPreset,
            (org.welrano.decklight.bouncelets.audio.effect.wave.time.Flanger.Preset)item);
      }
    });
    // Called after the listener is added, so this change of selection fires it and sends the third
    // constant to the flanger as the starting preset. The listener uses the flanger field, so
    // initEngine must have run.
    combo.setSelectedIndex(2);

  }

}
