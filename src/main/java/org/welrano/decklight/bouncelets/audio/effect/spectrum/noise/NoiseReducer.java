/*
 * Shifts every bin amplitude except DC down by a fixed amount, zeroing bins weaker than that
 * amount, or in reverse mode shifts them up. The test and factor come from currentSource()
 * magnitudes, while the scaling is applied to the input bins. setup caches the amount and the mode
 * only when their inputs changed, while the approximation choice is read on each block.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.noise;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.bouncelets.audio.base.AudioMath;
import org.welrano.decklight.bouncelets.audio.base.AudioMonoSpectrumBouncelet;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InBoolean;
import org.welrano.decklight.ports.InDouble;

public class NoiseReducer extends AudioMonoSpectrumBouncelet {

   public InSpectrum inSpectrum = new InSpectrum("in", "Input Spectrum");
   public InDouble inReduction = new InDouble("threshold", "Noise reduction threshold [db]", -50.0, -100, 0);
   public InBoolean inApproximate = new InBoolean("approximate", "Use fast approximations", true);
   public InBoolean inReverse = new InBoolean("reverse", "Enhance noise instead of reducing", false);
   public OutSpectrum outSpectrum = new OutSpectrum("out", "Output Spectrum");

   private double reduction = 0;
   private boolean reverse = false;

   public NoiseReducer() {
      super("audio.effect.spectrum.amplitude.noise.noise-reducer", "Shift down frequency amplitudes", true);
      super.setSkillType(SkillType.ADVANCED);
      inReduction.setSkillType(SkillType.SIMPLIFIED);
      inApproximate.setSkillType(SkillType.ADVANCED);
   }

   @Override
   protected void setup() {
      if (inReduction.isModified())
         reduction = AudioMath.dbToLevel(inReduction.read());
      if (inReverse.isModified())
         reverse = inReverse.read();
   }

   @Override
   public void process(Cmplx[] input, Cmplx[] output) {
      assert input.length == output.length;
      boolean approx = inApproximate.read();
      output[0].set(input[0]); // just pass the DC component / 0Hz bin
      Cmplx[] source = super.currentSource();
      if (reverse) {
         // Bins at or below -90 dB are passed unchanged, which also keeps a near-zero mag out of
         // the divisor.
         float threshold = (float) AudioMath.dbToLevel(-90.0);
         for (int i = 1; i < input.length; i++) {
            double mag = approx ? source[i].magApprox() : source[i].mag();
            if (mag > threshold) {
               // With mag 0.1 and reduction 0.01 the factor is 1.1, giving 0.11.
               double factor = (mag + reduction) / mag;
               // mul scales output in place, so the input bin is copied there first unless both
               // arrays are the same.
               if (input != output)
                  output[i].set(input[i]);
               output[i].mul((float) factor);
            } else if (input != output)
               output[i].set(input[i]);
         }
      } else {
         for (int i = 1; i < input.length; i++) {
            double mag = approx ? source[i].magApprox() : source[i].mag();
            if (mag < reduction)
               output[i].set(0.0f, 0.0f);
            else {
               // With mag 0.1 and reduction 0.01 the factor is 0.9, giving 0.09; a mag of 0.005
               // would have been zeroed above.
               double factor = (mag - reduction) / mag;
               if (input != output)
                  output[i].set(input[i]);
               output[i].mul((float) factor);
            }
         }
      }
   }

}
