/*
 * Inserts an XGhostDance spectrum effect through addFourierEffect with a 128-sample block size and
 * a size of 512, and adds no controls to the panel.
 */
package org.welrano.pitchbox.effects;

import javax.swing.JPanel;

import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.tone.XGhostDance;
import org.welrano.pitchbox.Engine;

public class GhostDance extends SoundEffect
{

  @Override
  public void initEngine(Engine engine)
  {
    super.init(engine, PowerOf2.p128);

    XGhostDance ghostDance = new XGhostDance();
    super.addFourierEffect(engine, ghostDance, PowerOf2.p512);
  }

  @Override
  public void initGui(Engine engine, JPanel panel)
  {
  }

}
