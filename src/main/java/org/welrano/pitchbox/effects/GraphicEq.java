/*
 * Places a DjEqualizer between source and target with a block size of 1 and fixes its low and high
 * cut inputs at 700 and 800. Each of the three band gains gets a slider from -96 to 0.
 */
package org.welrano.pitchbox.effects;

import javax.swing.JPanel;

import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.effect.wave.filter.DjEqualizer;
import org.welrano.pitchbox.Engine;

public class GraphicEq extends SoundEffect
{
  private DjEqualizer eq;

  @Override
  public void initEngine(Engine engine)
  {
    super.init(engine, PowerOf2.p1);
    
    eq = new DjEqualizer();
    engine.addBouncelets(eq);
    
    engine.connect(sourcePort, eq.inAudio);
    engine.connect(eq.outAudio, targetPort);
    
    engine.setInput(eq.inLowCut, 700.0);
    engine.setInput(eq.inHighCut, 800.0);
  }

  @Override
  public void initGui(Engine engine, JPanel panel)
  {
    // Bass and treble start at -96, the bottom of their range, and middle starts at 0, so only the
    // middle band begins at the top.
    super.addDoubleSliderCbrt(
        engine,
        panel,
        eq.inLow,
        "Bass: ", 
        -96.0, 0.0,
        -96.0);
    
    super.addDoubleSliderCbrt(
        engine,
        panel,
        eq.inMid,
        "Middle: ",
        -96.0, 0.0,
        0.0);
    
    super.addDoubleSliderCbrt(
        engine,
        panel,
        eq.inHigh,
        "Treble: ",
        -96.0, 0.0,
        -96.0);
  }

}
