/*
 * Mixes a spectral octave shift with the dry input. The wet side runs wave-to-spectrum,
 * PitchShiftOctave and spectrum-to-wave, and the dry side carries the plain input. Both are
 * regrouped to the block size, passed through Synchronize and summed in the mixer. mode, set from
 * the source type by initMode or from the Mode combo box, picks the block size and analysis
 * window; changing the combo stores the new mode and calls rebuildEngine.
 */
package org.welrano.pitchbox.effects;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.WindowType;
import org.welrano.decklight.bouncelets.audio.convert.format.BlockSize;
import org.welrano.decklight.bouncelets.audio.convert.format.SpectrumToWave;
import org.welrano.decklight.bouncelets.audio.convert.format.WaveToSpectrum;
import org.welrano.decklight.bouncelets.audio.effect.base.Volume;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PitchShiftOctave;
import org.welrano.decklight.bouncelets.audio.flow.Mixer;
import org.welrano.decklight.bouncelets.audio.flow.Synchronize;
import org.welrano.pitchbox.Engine;

public class OctaveShifter extends SoundEffect
{
  private WaveToSpectrum wave2spectrum;
  /**
   * Created with the object, so every initEngine call registers the same two Volume instances that
   * the Strength listener writes to.
   */
  private Volume dryVolume = new Volume();
  private Volume wetVolume = new Volume();
  /**
   * 0 is Voice, 1 is Mixed and 2 is Music, matching the combo index; any value other than 0 or 1
   * takes the Music settings.
   */
  private int mode = 0;

  @Override
  public void initEngine(Engine engine)
  {
    // select block size
    if (mode == 0) {
      super.init(engine, PowerOf2.p32);
    }
    else if (mode == 1) {
      super.init(engine, PowerOf2.p64);
    }
    else {
      super.init(engine, PowerOf2.p128);
    }

    wave2spectrum = new WaveToSpectrum();
    PitchShiftOctave octave = new PitchShiftOctave();
    SpectrumToWave spectrum2wave = new SpectrumToWave();
    // Both are set below to the same blockSize, so the wet and dry paths reach Synchronize in
    // blocks of one size.
    BlockSize blockSize1 = new BlockSize();
    BlockSize blockSize2 = new BlockSize();
    Synchronize sync = new Synchronize();
    Mixer mixer = new Mixer();
    engine.addBouncelets(wave2spectrum, octave, spectrum2wave, blockSize1,
        blockSize2, dryVolume, wetVolume, sync, mixer);

    // effect
    engine.connect(sourcePort, wave2spectrum.inAudio());
    engine.connect(wave2spectrum.outSpectrum(), octave.inSpectrum);
    engine.connect(octave.outSpectrum, spectrum2wave.inSpectrum());
    engine.connect(spectrum2wave.outAudio(), blockSize1.inAudio);
    engine.connect(blockSize1.outAudio, wetVolume.inAudio);
    engine.connect(wetVolume.outAudio, sync.inAudio1);
    engine.connect(sync.outAudio1, mixer.inAudio1);

    // dry path
    engine.connect(sourcePort, blockSize2.inAudio);
    engine.connect(blockSize2.outAudio, dryVolume.inAudio);
    engine.connect(dryVolume.outAudio, sync.inAudio2);
    engine.connect(sync.outAudio2, mixer.inAudio2);

    // out
    engine.connect(mixer.outAudio, targetPort);

    // inputs
    engine.setInput(blockSize1.inBlockSize, blockSize);
    engine.setInput(blockSize2.inBlockSize, blockSize);
    engine.setInput(spectrum2wave.inWindow(), WindowType.HannShrink16);
    engine.setInput(wave2spectrum.inOverlap(), PowerOf2.p32);
    engine.setInput(mixer.inNormalized, false);
    // The window is always 32 times the block size: 1024 for 32, 2048 for 64 and 4096 for 128.
    if (mode == 0) {
      engine.setInput(wave2spectrum.inWindowSize(), PowerOf2.p1024);
    }
    else if (mode == 1) {
      engine.setInput(wave2spectrum.inWindowSize(), PowerOf2.p2048);
    }
    else {
      engine.setInput(wave2spectrum.inWindowSize(), PowerOf2.p4096);
    }
  }

  @Override
  public void initGui(Engine engine, JPanel panel)
  {
    // The slider starts at 1.0, giving dry 0 and wet 1, so only the shifted path is heard; at 0.5
    // both paths are about 0.707.
    super.addDoubleSliderLinear(engine, panel, "Strength: ", 0.0, 1.0, 1.0,
        new SliderListener() {
          public void apply(Engine engine, double value)
          {
            engine.setInput(dryVolume.inVolume, Math.sqrt(1.0 - value));
            // The wet level keeps the shifted signal's polarity. Its
            // magnitude follows the equal-power curve.
            engine.setInput(wetVolume.inVolume, Math.sqrt(value));
          }
        });

    JLabel label = new JLabel("Mode: ");
    panel.add(label);

    final JComboBox combo = new JComboBox(new String[]{
      "Voice", "Mixed", "Music"
    });
    panel.add(combo);
    // Set before the listener is added, so showing the current mode does not start a rebuild.
    combo.setSelectedIndex(mode);
    combo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
        // Changes made while the combo is disabled are ignored.
        if (!combo.isEnabled()) {
          return;
        }
        mode = combo.getSelectedIndex();
        rebuildEngine(engine);
      }
    });
  }

  /**
   * Maps the source type to mode: AUDIO_IN to Voice, MIXED to Mixed, and anything else, null
   * included, to Music.
   */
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
