/*
 * Builds one of three distortion chains between source and target, picked by mode: an Octaver at
 * strength 0.5 or 1.0, or Saturate followed by Gain. The Type combo box writes the chosen index
 * into mode and then calls rebuildEngine, and initEngine reads mode to decide which chain to wire.
 */
package org.welrano.pitchbox.effects;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.effect.base.Gain;
import org.welrano.decklight.bouncelets.audio.effect.wave.amplitude.Saturate;
import org.welrano.decklight.bouncelets.audio.effect.wave.pitch.Octaver;
import org.welrano.pitchbox.Engine;

public class Distort extends SoundEffect
{
  /**
   * Index of the combo entry: 0 is Half Wave, 1 is Full Wave and 2 is Saturate. It starts at 0,
   * and any other value leaves source and target unconnected.
   */
  private int mode;

  @Override
  public void initEngine(Engine engine)
  {
    super.init(engine, PowerOf2.p1);

    if (mode == 0) {
      Octaver octaver = new Octaver();
      engine.addBouncelets(octaver);
      engine.connect(sourcePort, octaver.inAudio);
      engine.connect(octaver.outAudio, targetPort);
      engine.setInput(octaver.inStrength, 0.5);
    }

    else if (mode == 1) {
      Octaver octaver = new Octaver();
      engine.addBouncelets(octaver);
      engine.connect(sourcePort, octaver.inAudio);
      engine.connect(octaver.outAudio, targetPort);
      engine.setInput(octaver.inStrength, 1.0);
    }
    
    else if (mode == 2) {
      Saturate saturate = new Saturate();
      Gain gain = new Gain();
      engine.addBouncelets(saturate, gain);
      engine.connect(sourcePort, saturate.inAudio);
      engine.connect(saturate.outAudio, gain.inAudio);
      engine.connect(gain.outAudio, targetPort);
      engine.setInput(gain.inGain, -4.0);
    }
  }

  @Override
  public void initGui(final Engine engine, JPanel panel)
  {
    JLabel typeLabel = new JLabel("Type: ");
    panel.add(typeLabel);

    final JComboBox combo = new JComboBox(new String[]{
      "Half Wave",
      "Full Wave",
      "Saturate"
    });
    panel.add(combo);
    // Set before the listener is added, so showing the current mode does not trigger a rebuild.
    combo.setSelectedIndex(mode);

    combo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
        // Changes made while the combo is disabled are ignored and do not rebuild the engine.
        if (!combo.isEnabled())
          return;
        mode = combo.getSelectedIndex();
        rebuildEngine(engine);
      }
    });


  }

}
