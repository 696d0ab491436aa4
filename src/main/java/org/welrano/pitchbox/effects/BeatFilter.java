/*
 * Wraps a BeatBox spectrum effect as a selectable sound effect. initEngine sets a 512-sample block
 * size and inserts the BeatBox through addFourierEffect with size 2048. initGui offers a combo box
 * whose choice is written to the BeatBox preset input, and it reads the beatBox field, so
 * initEngine has to run first.
 */
package org.welrano.pitchbox.effects;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.time.BeatBox;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.time.BeatBox.Preset;
import org.welrano.pitchbox.Engine;

public class BeatFilter extends SoundEffect
{
  private BeatBox beatBox;

  @Override
  public void initEngine(Engine engine)
  {
    super.init(engine, PowerOf2.p512);

    beatBox = new BeatBox();
    super.addFourierEffect(
        engine,
        beatBox,
        PowerOf2.p2048);
  }

  @Override
  public void initGui(final Engine engine, JPanel panel)
  {
    JLabel label = new JLabel("Effect: ");
    panel.add(label);

    // LinkedHashMap keeps insertion order, so the combo lists the three labels in the order they
    // are put here.
    final Map<String, Preset> presets = new LinkedHashMap<String, Preset>();
    presets.put("Filter beats", Preset.BeatFilter);
    presets.put("Extract beats", Preset.BeatExtract);
    presets.put("Boost beats", Preset.BeatSoftEnhance);
    final JComboBox combo = new JComboBox(presets.keySet().toArray());
    panel.add(combo);

    // Set by hand because the combo shows its first item as selected while no listener is
    // registered yet.
    engine.setInput(beatBox.inPreset, Preset.BeatFilter);
    combo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
        String item = (String)combo.getSelectedItem();
        if (item != null) {
          Preset value = presets.get(item);
          engine.setInput(beatBox.inPreset, value);
        }
      }
    });
  }
}
