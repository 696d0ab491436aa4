/*
 * Builds a feedback echo. The input, scaled by forwVolume, enters a mixer whose output goes both
 * to the target and back through backVolume, a delay and a spectral pitch shift into the mixer's
 * second input. The Delay slider feeds the delay input through sub, Duration sets the loop gain
 * and rescales the forward gain, and Pitch Shift sets the ratio used on each pass.
 */
package org.welrano.pitchbox.effects;

import javax.swing.JPanel;

import org.welrano.decklight.Port;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.convert.format.BlockSize;
import org.welrano.decklight.bouncelets.audio.effect.base.Volume;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PitchShiftOcean;
import org.welrano.decklight.bouncelets.audio.effect.wave.time.Delay;
import org.welrano.decklight.bouncelets.audio.flow.Mixer;
import org.welrano.decklight.bouncelets.signal.Sub;
import org.welrano.pitchbox.Engine;

public class Echo extends SoundEffect
{
  private PitchShiftOcean pitchShift;
  private Volume backVolume;
  private Volume forwVolume;
  private Sub sub;

  @Override
  public void initEngine(Engine engine)
  {
    super.init(engine, PowerOf2.p256);

    forwVolume = new Volume();
    pitchShift = new PitchShiftOcean();
    backVolume = new Volume();
    sub = new Sub();
    Delay delay = new Delay();
    BlockSize blockSize = new BlockSize();
    Mixer mixer = new Mixer();
    engine.addBouncelets(forwVolume, backVolume, sub, delay, blockSize, mixer);
    
    // This overload names the spectrum ports, and the inherited wave2spectrum and spectrum2wave
    // are wired below to the delay and blockSize instead of to the source and target ports.
    super.addFourierEffect(
        engine,
        pitchShift,
        pitchShift.inSpectrum,
        pitchShift.outSpectrum,
        PowerOf2.p2048, PowerOf2.p8, false, false);

    engine.connect(sub.outResult, delay.inDelay);
    
    engine.connect(sourcePort, forwVolume.inAudio);
    engine.connect(forwVolume.outAudio, mixer.inAudio0);
    engine.connect(mixer.outAudio, backVolume.inAudio);
    engine.connect(backVolume.outAudio, delay.inAudio);
    engine.connect(delay.outAudio, wave2spectrum.inAudio());
    engine.connect(spectrum2wave.outAudio(), blockSize.inAudio);
    engine.connect(blockSize.outAudio, mixer.inAudio1);
    engine.connect(mixer.outAudio, targetPort);
    
    engine.setInput(blockSize.inBlockSize, this.blockSize);
    engine.setInput(mixer.inNormalized, false);
    engine.setInput(sub.inValue2, 1.0/16);
    // This is the geometric mean of 1/16 and 1, which is 0.25 and sits at the log midpoint of the
    // Delay slider's range.
    engine.setInput(sub.inValue1, Math.exp((Math.log(1.0/16) + Math.log(1.0))/2));
    
    // A blank block of two channels by blockSize samples is written into both mixer inputs and
    // transferred from inAudio0 to the output, which seeds the mixer's ports before the loop runs.
    WaveData data = new WaveData(2, this.blockSize.intValue());
    mixer.inAudio0.write(data);
    mixer.inAudio1.write(data);
    
    Port.transfer(mixer.inAudio0, mixer.outAudio);
  }

  @Override
  public void initGui(Engine engine, JPanel panel)
  {
    super.addDoubleSliderLog(
        engine,
        panel,
        sub.inValue1,
        "Delay: ",
        1.0/16, 1.0,
        Double.NaN);
    
    final double MIN_DUR = 0.4;
    final double MAX_DUR = 0.8;
    super.addDoubleSliderLinear(
        engine,
        panel,
        "Duration: ",
        MIN_DUR, MAX_DUR,
        (MIN_DUR + MAX_DUR) / 2,
        new SliderListener() {
          public void apply(Engine engine, double value) {
            // calculate log volume value of value
            double absMinDur = Math.abs(MIN_DUR);
            double absMaxDur = Math.abs(MAX_DUR);
            // Maps the slider to t in 0..1 and interpolates in log space, giving feedback = 0.4 *
            // 2^t: 0.4 at the left end, 0.8 at the right end, and about 0.566 at the 0.6 default.
            value = (value - MIN_DUR) / (MAX_DUR - MIN_DUR);
            double logFeedback = Math.log(absMinDur) + value * (Math.log(absMaxDur) - Math.log(absMinDur));
            double feedback = Math.exp(logFeedback);
            engine.setInput(backVolume.inVolume, feedback);

            // backLin equals f/(1-f), the sum of the series f + f² + ..., and forwLin reduces to
            // 1/(2f). For example, f = 0.566 gives backLin 1.30 and forwLin 0.884, so a longer
            // tail lowers the forward level.
            double backLin = 1.0/(1.0-feedback)-1.0;
            double forwLin = ((1+1.0/backLin)/2);
            engine.setInput(forwVolume.inVolume, forwLin);
          }
        }
    );

    // 1.111 is about 1/0.9, so the range is close to symmetric in log scale around the 1.0
    // default.
    super.addDoubleSliderLog(
        engine,
        panel,
        pitchShift.inRatio,
        "Pitch Shift: ",
        0.9, 1.111, 1.0);
  }


}
