/*
 * Builds a pitch shifter from other bouncelets. The input audio is analysed with a 256 window, and
 * EdgeExtract splits the spectrum into short and long outputs. Each output is turned back into
 * audio, re-analysed at 1024 and 4096, shifted by its own PitchShiftVocoder, resynthesised and
 * rebuffered to 1024-sample blocks. The two results are synchronised and summed by the mixer. One
 * ratio value feeds both vocoders, and the parts array names every sub-bouncelet for the deep
 * wiring and for getParts.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch;

import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.convert.format.BlockSize;
import org.welrano.decklight.bouncelets.audio.convert.format.SpectrumToWave;
import org.welrano.decklight.bouncelets.audio.convert.format.WaveToSpectrum;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.time.EdgeExtract;
import org.welrano.decklight.bouncelets.audio.flow.Mixer;
import org.welrano.decklight.bouncelets.audio.flow.Synchronize;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.macro.Connector;
import org.welrano.decklight.macro.MacroBouncelet;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

public class PitchShiftTwin extends MacroBouncelet {

  /**
   * Ratio source, default 1 within 0.25 to 4, shown on a log2 scale; its output drives both
   * vocoders.
   */
  private final org.welrano.decklight.bouncelets.signal.values.Double ratio =
      new org.welrano.decklight.bouncelets.signal.values.Double("ratio", "Ratio between the desired and the original pitch", 1, 0.25, 4);

  private final WaveToSpectrum wave2spectrum = new WaveToSpectrum();
  private final EdgeExtract edgex = new EdgeExtract();
  private final SpectrumToWave spectrum2waveXS = new SpectrumToWave();
  private final SpectrumToWave spectrum2waveXL = new SpectrumToWave();
  private final WaveToSpectrum wave2spectrumS = new WaveToSpectrum();
  private final WaveToSpectrum wave2spectrumL = new WaveToSpectrum();
  private final PitchShiftVocoder pitchShiftS = new PitchShiftVocoder();
  private final PitchShiftVocoder pitchShiftL = new PitchShiftVocoder();
  private final SpectrumToWave spectrum2waveS = new SpectrumToWave();
  private final SpectrumToWave spectrum2waveL = new SpectrumToWave();
  private final Synchronize sync = new Synchronize();
  private final BlockSize blockSizeS = new BlockSize();
  private final BlockSize blockSizeL = new BlockSize();
  private final Mixer mixer = new Mixer();

  /**
   * Every internal bouncelet; the same array goes to createDeepInternalConnections and
   * getDeepParts.
   */
  private final BounceletBase[] parts = {
      ratio, wave2spectrum, edgex,
      spectrum2waveXS, spectrum2waveXL,
      wave2spectrumS, wave2spectrumL,
      pitchShiftS,
      spectrum2waveS, spectrum2waveL,
      pitchShiftL, sync,
      blockSizeS, blockSizeL,
      mixer
  };

  public PitchShiftTwin() {
    super("audio.effect.fourier.pitch.pitchshift-twin", "Change the pitch without affecting the speed");
    super.setSkillType(SkillType.SIMPLIFIED);
    ratio.inDouble.setScaleType(ScaleType.LOG2);
  }

  @Override
  public void createInternalConnections(Connector connector) {
    connector.connect(ratio.outDouble, pitchShiftS.inRatio);
    connector.connect(ratio.outDouble, pitchShiftL.inRatio);
    // Fourier transform.
    connector.connect(wave2spectrum.outSpectrum(), edgex.inAudio);
    connector.connect(edgex.outShort, spectrum2waveXS.inSpectrum());
    connector.connect(edgex.outLong, spectrum2waveXL.inSpectrum());
    connector.connect(spectrum2waveXS.outAudio(), wave2spectrumS.inAudio());
    connector.connect(spectrum2waveXL.outAudio(), wave2spectrumL.inAudio());
    connector.connect(wave2spectrumS.outSpectrum(), pitchShiftS.inSpectrum);
    connector.connect(wave2spectrumL.outSpectrum(), pitchShiftL.inSpectrum);
    // back to audio
    connector.connect(pitchShiftS.outSpectrum, spectrum2waveS.inSpectrum());
    connector.connect(pitchShiftL.outSpectrum, spectrum2waveL.inSpectrum());
    // Both paths are rebuffered to 1024 before synchronising, although their analysis windows
    // differ.
    connector.connect(spectrum2waveS.outAudio(), blockSizeS.inAudio);
    connector.connect(spectrum2waveL.outAudio(), blockSizeL.inAudio);
    // Synchronize the 2 outputs
    connector.connect(blockSizeS.outAudio, sync.inAudio0);
    connector.connect(blockSizeL.outAudio, sync.inAudio1);
    connector.connect(sync.outAudio0, mixer.inAudio0);
    connector.connect(sync.outAudio1, mixer.inAudio1);

    // Tune default values
    edgex.inStereoMode.write(EdgeExtract.StereoMode.MixedLock);
    wave2spectrum.inWindowSize().write(PowerOf2.p256);
    wave2spectrumS.inWindowSize().write(PowerOf2.p1024);
    wave2spectrumL.inWindowSize().write(PowerOf2.p4096);
    // The 4096 path's vocoder gets four times the peak count of the 1024 path, in line with its
    // four times larger window.
    pitchShiftS.inPeakCount.write(100);
    pitchShiftL.inPeakCount.write(400);
    // get same window size at the end
    blockSizeL.inBlockSize.write(PowerOf2.p1024);
    blockSizeS.inBlockSize.write(PowerOf2.p1024);
    // sum, not average
    mixer.inNormalized.write(false);

    super.createDeepInternalConnections(connector, parts);
  }

  @Override
  protected InputPort<?>[] getMacroInputPorts() {
    // The audio input of the first analysis and the ratio value are the macro's two inputs.
    return new InputPort<?>[] {
        wave2spectrum.inAudio(), ratio.inDouble
    };
  }

  @Override
  protected OutputPort<?>[] getMacroOutputPorts() {
    return new OutputPort<?>[] {
        mixer.outAudio
    };
  }

  @Override
  public BounceletBase[] getParts() {
    return super.getDeepParts(parts);
  }

}
