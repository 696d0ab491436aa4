/*
 * Crossfades the output of a wave-domain Miserablize effect with the dry input, using a block size
 * of 32. The wet path runs from the effect to wetVolume to blockSize0, and the dry path from
 * dryVolume to blockSize1. Both paths are regrouped to blockSize, passed through Synchronize and
 * summed by the mixer, and the Strength slider sets the two volume levels.
 */
package org.welrano.pitchbox.effects;

import javax.swing.JPanel;

import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.convert.format.BlockSize;
import org.welrano.decklight.bouncelets.audio.effect.base.Volume;
import org.welrano.decklight.bouncelets.audio.flow.Mixer;
import org.welrano.decklight.bouncelets.audio.flow.Synchronize;
import org.welrano.pitchbox.Engine;
import org.welrano.pitchbox.Settings;

public class Miserablize extends SoundEffect
{
  /**
   * Created with the object rather than in initEngine, so every initEngine call registers these
   * same two instances and the slider listener always writes to them.
   */
  private Volume dryVolume = new Volume();
  private Volume wetVolume = new Volume();

  @Override
  public void initEngine(Engine engine)
  {
    super.init(engine, PowerOf2.p32);

    org.welrano.decklight.bouncelets.audio.effect.wave.pitch.Miserablize
        effect =
            new org.welrano.decklight.bouncelets.audio.effect.wave.pitch.Miserablize();

    Synchronize sync = new Synchronize();
    Mixer mixer = new Mixer();
    BlockSize blockSize0 = new BlockSize();
    BlockSize blockSize1 = new BlockSize();
    engine.addBouncelets(effect, 
        dryVolume, wetVolume, 
        sync, mixer, 
        blockSize0, blockSize1);
    // primes the macro's feedback loop with a blank block of the stream's format
    effect.setAudioBlockType(blockSize, Settings.instance().isProcessMono() ? 1 : Settings.instance().getNumChans());
    
    engine.connect(sourcePort, effect.inAudio());
    engine.connect(effect.outAudio(), wetVolume.inAudio);
    engine.connect(wetVolume.outAudio, blockSize0.inAudio);
    engine.connect(blockSize0.outAudio, sync.inAudio0);
    
    engine.connect(sourcePort, dryVolume.inAudio);
    engine.connect(dryVolume.outAudio, blockSize1.inAudio);
    engine.connect(blockSize1.outAudio, sync.inAudio1);
    
    engine.connect(sync.outAudio0, mixer.inAudio0);
    engine.connect(sync.outAudio1, mixer.inAudio1);
    engine.connect(mixer.outAudio, targetPort);

    engine.setInput(mixer.inNormalized, false);
    engine.setInput(blockSize0.inBlockSize, blockSize);
    engine.setInput(blockSize1.inBlockSize, blockSize);
  }

  @Override
  public void initGui(final Engine engine, JPanel panel)
  {
    super.addDoubleSliderLinear(engine, panel,
        "Strength: ",
        0.0, 1.0, 0.5,
        new SliderListener() {
          public void apply(Engine engine, double value)
          {
            // This is an equal-power crossfade: dry² + wet² = 1 for any value. So 0.5 gives about
            // 0.707 on each path, 0 gives only dry and 1 gives only wet.
            engine.setInput(dryVolume.inVolume, Math.sqrt(1.0-value));
            engine.setInput(wetVolume.inVolume, Math.sqrt(value));
          }
        });
    
  }

}
