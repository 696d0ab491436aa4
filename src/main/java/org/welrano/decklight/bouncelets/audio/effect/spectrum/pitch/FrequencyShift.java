/*
 * Frequency shifter built on the phase-locked vocoder. setup converts the Hz shift with hzToBin
 * whenever the port changes, and getModifiedFreq adds that same offset to every frequency,
 * whatever resultNum is.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch;

import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;

public class FrequencyShift extends PhaseLockedVocoder {

   public InDouble inShift = new InDouble("shift", "Frequency shift [Hz]", 0,
         -2000, 2000);

   private double shift;

   public FrequencyShift() {
      super("audio.effect.spectrum.pitch.frequency-shift", "Frequency Shift");
      inShift.setSkillType(SkillType.SIMPLIFIED);
      inShift.setScaleType(ScaleType.CUBEROOT);
   }

   @Override
   protected void setup() {
      super.setup();
      if (inShift.isModified())
         shift = hzToBin(inShift.read().doubleValue());
   }

   @Override
   protected double getModifiedFreq(int resultNum, double freq) {
      return freq + shift;
   }
}
