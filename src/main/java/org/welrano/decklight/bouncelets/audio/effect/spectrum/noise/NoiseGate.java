/*
 * Zeroes spectrum bins whose power lies on one side of a threshold: a zero or negative dB value
 * removes quiet bins, and a positive one removes loud bins at the mirrored level. setup recomputes
 * the gate only when the threshold changed, and process applies it to every bin except the DC bin.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.noise;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.bouncelets.audio.base.AudioMath;
import org.welrano.decklight.bouncelets.audio.base.AudioMonoSpectrumBouncelet;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;

public class NoiseGate extends AudioMonoSpectrumBouncelet {

   public InSpectrum inSpectrum = new InSpectrum("in", "Input Spectrum");
   public InDouble inThreshold = new InDouble("threshold", "Noise threshold [db]", -30.0, -100, 100);
   public OutSpectrum outSpectrum = new OutSpectrum("out", "Output Spectrum");

   private double powerGateLevel = 0;
   private boolean reverse = false;

   public NoiseGate() {
      super("audio.effect.spectrum.amplitude.noise.noise-gate", "Filter frequencies below a threshold", true);
      super.setSkillType(SkillType.ADVANCED);
      inThreshold.setSkillType(SkillType.SIMPLIFIED);
   }

   @Override
   protected void setup() {
      if (inThreshold.isModified()) {
         SpectrumData spectrum = inSpectrum.peek();
         double dbValue = inThreshold.read();
         // A threshold of +30 dB uses the same power level as -30 dB and only sets reverse; the
         // level is squared into power and divided by the spectrum's frame count.
         if (dbValue <= 0) {
            double levelRatio = AudioMath.dbToLevel(dbValue);
            powerGateLevel = levelRatio * levelRatio / spectrum.getNbFrames();
            reverse = false;
         } else {
            double levelRatio = AudioMath.dbToLevel(-dbValue);
            powerGateLevel = levelRatio * levelRatio / spectrum.getNbFrames();
            reverse = true;
         }
      }
   }

   @Override
   public void process(Cmplx[] input, Cmplx[] output) {
      assert input.length == output.length;
      output[0].set(input[0]);
      Cmplx[] source = super.currentSource();
      for (int i = 1; i < input.length; i++) {
         Cmplx src = source[i];
         double powerLevel = src.powerMag();
         // The < binds before !=, so this reads (below gate) XOR reverse: normally bins below the
         // gate are zeroed, in reverse those at or above it. The test uses the currentSource()
         // bin, and the copy uses the input bin.
         if (powerLevel < powerGateLevel != reverse) {
            output[i].re = 0.0f;
            output[i].im = 0.0f;
         } else if (input != output) {
            output[i].re = input[i].re;
            output[i].im = input[i].im;
         }
      }
   }

}
