/*
 * Moves every non-DC bin of each channel by a whole number of bins matching the requested shift in
 * Hz. An internal zero-padding factor spreads the input over a finer grid to shrink that step.
 * setup recomputes the offset, phase cycle and output window when shift, padding or the input
 * window changes. process then moves the bins and rotates each one by a root of unity that
 * advances once per frame.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch;

import org.welrano.common.dsp.UnityRoots;
import org.welrano.common.math.Cmplx;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.bouncelets.audio.ports.InPowerOf2;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;
import org.welrano.utils.Log;

public class Detune extends Bouncelet {

   public InSpectrum inSpectrum = new InSpectrum("in", "Input Spectrum");
   public InDouble inShift = new InDouble("shift", "frequency shift [Hz]", 0,
         -AudioConfig.MAX_FREQUENCY, AudioConfig.MAX_FREQUENCY);
   public InPowerOf2 inZeroPadding = new InPowerOf2(true, "zeroPadding",
         "Zero padding amount (increase resolution)", PowerOf2.p16);
   public OutSpectrum outSpectrum = new OutSpectrum("out", "Output Spectrum");

   private int binShift;
   private int intPadding;
   private int nbPhases;
   private int curPhase;
   private int binSkew;
   private Cmplx[] roots;
   private WindowInfo windowing;

   public Detune() {
      super("audio.effect.spectrum.pitch.detune",
            "Detune by shifting the frequencies");
      super.setSkillType(SkillType.ADVANCED);
      inShift.setScaleType(ScaleType.CUBEROOT);
      inShift.setSkillType(SkillType.SIMPLIFIED);
      inZeroPadding.setSkillType(SkillType.ADVANCED);
   }

   @Override
   public void cycle() {
      setup();
      process();
   }

   private void setup() {
      final SpectrumData spectrum = inSpectrum.peek();
      if (inShift.isModified() || inZeroPadding.isModified()
            || spectrum.windowing.isWindowModified()) {
         double freqShift = inShift.read().doubleValue();
         intPadding = inZeroPadding.read().intValue();
         int extPadding = spectrum.windowing.getZeroPadding().intValue();

         // Bin width on the padded grid: e.g. 44100 Hz over 1024 frames × 1 × 16 is about 2.69 Hz,
         // so a 100 Hz shift becomes 37 bins.
         double binSize = (double) AudioConfig.getSampleRate()
               / (spectrum.getNbFrames() * extPadding * intPadding);
         // The cast truncates toward zero, so the ±0.5 rounds half away from zero; -100 Hz gives
         // -37.
         if (freqShift > 0)
            binShift = (int) (freqShift / binSize + 0.5);
         else
            binShift = (int) (freqShift / binSize - 0.5);
         Log.debug("Bin shift: {0}", binShift);
         nbPhases = spectrum.windowing.getOverlapping().intValue()
               * extPadding * intPadding;
         // Keeps the running phase inside the cycle when the cycle length shrinks.
         curPhase = curPhase % nbPhases;
         roots = UnityRoots.getInstance().getRoots(nbPhases, nbPhases);

         // Per-frame phase step of a moved bin: with 64 phases, a shift of 37 gives 27 and a shift
         // of -37 gives 37.
         binSkew = binShift < 0 ? -binShift % nbPhases
               : nbPhases - binShift % nbPhases;
         windowing = new WindowInfo(spectrum.windowing);
         windowing.setZeroPadding(inZeroPadding.read());
      }
      // The output window's modified flag stays cleared unless the input window changed this
      // cycle.
      if (!spectrum.windowing.isWindowModified())
         windowing.setWindowModified(false);
   }

   private void process() {
      final SpectrumData inData = inSpectrum.read();
      // 513 input bins with padding 16 give 8193 output bins; input bin i lands on bin 16i before
      // the shift.
      int nbBins = (inData.nbBins - 1) * intPadding + 1;
      outSpectrum.prepare(inData.nbChannels, nbBins, inData.nbLayers,
            inData.hqxMode, windowing);
      final SpectrumData outData = outSpectrum.get();

      for (int chan = 0; chan < inData.nbChannels; chan++) {
         final Cmplx[] input = inData.data[chan];
         final Cmplx[] output = outData.data[chan];
         // DC bin is copied without shifting
         output[0].copyFrom(input[0]);
         // Clear output
         for (int i = 1; i < output.length; i++)
            output[i].set(0, 0);

         for (int i = 1; i < input.length; i++) {
            int si = i * intPadding;
            int di = si + binShift;
            // Bins shifted onto DC or past the top are dropped.
            if (di < 1 || di >= output.length)
               continue;
            output[di].copyFrom(input[i]);
            if (intPadding > 1)
               output[di].mul(intPadding);
            if (curPhase != 0) {
               int phaseSkew = (binSkew * curPhase) % nbPhases;
               output[di].mul(roots[phaseSkew]);
            }
         }
      }
      // Advances once per frame after all channels, so every channel in a frame gets the same
      // rotation.
      curPhase = (curPhase + 1) % nbPhases;
   }
}
