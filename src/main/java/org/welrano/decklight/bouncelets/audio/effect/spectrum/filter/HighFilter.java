/*
 * Attenuates the higher frequencies of a spectrum. Each bin is scaled by 1/(f/2^depth)^strength,
 * capped at 1, where f is the bin's frequency. setup caches strength and 2^depth when their inputs
 * change, and process applies the curve bin by bin.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.filter;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.AudioMonoSpectrumBouncelet;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;

public class HighFilter extends AudioMonoSpectrumBouncelet {

   public InSpectrum inData = new InSpectrum("in", "Input audio spectrum");
   public InDouble inStrength = new InDouble("strength", "Strength: Volume(freq)=1/(freq/2^depth)^strength.", 1, 0, 4);
   public InDouble inDepth = new InDouble("depth", "Depth: Volume(freq)=1(freq/2^depth)^strength.", 10, 1, 50);
   public OutSpectrum outData = new OutSpectrum("out", "Output audio spectrum");

   private double strength;
   private double depth;

   public HighFilter() {
      super("audio.effect.spectrum.filter.highfilter", "Filter high frequencies", true);
      super.setSkillType(SkillType.ADVANCED);
   }

   @Override
   protected void setup() {
      if (inStrength.isModified()) {
         strength = inStrength.read();
      }
      if (inDepth.isModified()) {
         // Depth is stored as a power of two, from 2^1 to 2^50.
         depth = Math.pow(2.0, inDepth.read());
      }
   }

   @Override
   public void process(Cmplx[] in, Cmplx[] out) {
      // A block of N frames gives N/2+1 bins, so this is sampleRate/N. For example, 513 bins at
      // 44100 Hz gives 43.07 Hz per bin.
      double binSize = AudioConfig.getSampleRate() / (2.0 * (in.length - 1));
      double scale = binSize / depth;
      // Bin 0 is copied unscaled. At frequency 0 the power term would be 0 for any strength above
      // 0, and the level would become infinite.
      out[0].set(in[0]);
      for (int i = 1; i < in.length; i++) {
         // When in and out are the same array, the bins are scaled in place.
         if (in != out) {
            out[i].set(in[i]);
         }
         double freq = i * scale;
         // Example: with depth 10 (1024), bins below about 1024 Hz have freq under 1 and are
         // capped at 1. At 2048 Hz with strength 1 the level is 0.5. Strength 0 leaves every bin
         // at 1.
         double level = 1.0 / Math.pow(freq, strength);
         if (level > 1) {
            level = 1;
         }
         out[i].mul((float) level);
      }
   }

}
