/*
 * Replaces every output bin with the real part of its input bin scaled by √2, dropping the
 * imaginary part. Three presets all use an overlap of 4 and differ only in block size: 2048, 512
 * and 128.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.bouncelets.audio.base.AudioMonoSpectrumBouncelet;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrumPreset;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.PortValueSetter;
import org.welrano.decklight.bouncelets.audio.ports.Presetter;
import org.welrano.decklight.bridge.SkillType;

public class Counterpoint extends AudioMonoSpectrumBouncelet {

   public static enum Preset implements Presetter<Counterpoint> {
      Rumple {
         @Override
         public void apply(Counterpoint bouncelet, PortValueSetter setter) {
            setter.setOverlap(PowerOf2.p4);
            setter.setBlockSize(PowerOf2.p2048);
         }
      },

      LowCounterpoint {
         @Override
         public void apply(Counterpoint bouncelet, PortValueSetter setter) {
            setter.setOverlap(PowerOf2.p4);
            setter.setBlockSize(PowerOf2.p512);
         }
      },

      HighCounterpoint {

         @Override
         public void apply(Counterpoint bouncelet, PortValueSetter setter) {
            setter.setOverlap(PowerOf2.p4);
            setter.setBlockSize(PowerOf2.p128);
         }
      }
   }

   /**
    * Multiplying by √2 doubles a bin's power. When phases are spread evenly, the real part alone
    * carries half the power on average, so this keeps the average level.
    */
   private static final float CORRECTION = (float) Math.sqrt(2);

   public InSpectrum inData = new InSpectrum("in", "Input audio spectrum");
   public InSpectrumPreset<Counterpoint, Preset> inPreset = new InSpectrumPreset<>(
         Preset.class, "Presets", "Predefined settings",
         Preset.HighCounterpoint);
   public OutSpectrum outData = new OutSpectrum("out",
         "Output audio spectrum");

   public Counterpoint() {
      super("audio.effect.spectrum.pitch.counterpoint",
            "Remove the imaginary part of the spectrum", true);
      super.setSkillType(SkillType.ADVANCED);
      inPreset.setSkillType(SkillType.SIMPLIFIED);
   }

   @Override
   public void process(Cmplx[] input, Cmplx[] output) {
      // Only output.length bins are written, so input needs at least that many.
      for (int i = 0; i < output.length; i++)
         output[i].set(input[i].re * CORRECTION, 0);
   }
}
