/*
 * Passes audio through unchanged by wiring the source port straight to the target port with a
 * block size of 1, and adds no controls.
 */
package org.welrano.pitchbox.effects;

import javax.swing.JPanel;

import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.pitchbox.Engine;

public class Normal extends SoundEffect
{

  @Override
  public void initEngine(Engine engine)
  {
    // no parameters 
    super.init(engine, PowerOf2.p1);

    // connect input to output
    engine.connect(sourcePort, targetPort);
  }

  @Override
  public void initGui(Engine engine, JPanel panel)
  {
  }
  

}
