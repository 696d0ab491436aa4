/*
 * Filters noise from a stream of spectra by tracking, per channel and bin, a lower and an upper
 * noise level in power terms and comparing a smoothed bin power against them. createStates turns
 * the duration inputs into block counts and the smoothing rates into per-block factors, then
 * builds or resizes one NoiseSpectrumEngine per channel. process pushes each raw bin power into
 * the engine, smooths it against the previous block kept in the engine's history, and adjusts both
 * levels with gap, bias and a peak-relative cap. It then zeroes the bin or subtracts the lower
 * level from its amplitude; locking freezes the levels and the peak.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.noise;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.bouncelets.audio.base.AudioMath;
import org.welrano.decklight.bouncelets.audio.base.AudioStateSpectrumBouncelet;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InBoolean;
import org.welrano.decklight.ports.InDouble;
import org.welrano.decklight.ports.InInt;

public class NoiseFilter extends AudioStateSpectrumBouncelet<NoiseSpectrumEngine> {

   public InSpectrum inAudio = new InSpectrum("in", "Input audio spectrum");
   public InDouble inContinuous = new InDouble("duration.cont","Analysis block duration for continuous noise [s]", 6, 0.01, 60);
   public InDouble inRandom = new InDouble("duration.rnd","Analysis block duration for random noise [s]", 0.2, 0.01, 1);
   public InInt inPeriods = new InInt("periods","Number of periods for random noise", 15, 2, 200);
   public InDouble inMaxLevel = new InDouble("maxlevel", "Maximum noise level (relative to peak) [dB]", -20, -100, 20);
   public InDouble inBias = new InDouble("bias", "Bias level [dB]", 0.0, -10, 10);
   public InDouble inGap = new InDouble("gap", "Reactivation gap width [dB]", 5.0, 0, 10);
   public InDouble inDecay = new InDouble("smooth.decay", "Decay rate smoothing [dB/s]", 40, 2, 500);
   public InDouble inAttack = new InDouble("smooth.attack", "Attack rate smoothing [dB/s]", 150, 10, 2000);
   public InDouble inBeat = new InDouble("smooth.beat", "Unsmoothed beat threshold [dB]", 30, 0, 100);
   public InBoolean inLocked = new InBoolean("locked", "Lock current noise profile", false);
   public OutSpectrum outAudio = new OutSpectrum("out", "Output audio spectrum");

   /**
    * Bin count seen by the last createStates; starting at 0 makes the first checkForChanges report
    * a change for any non-empty spectrum.
    */
   private int nbBins = 0;
   private double beatFactor;
   private double attackFactor;
   private double decayFactor;
   private double peakDecayFactor;

   public NoiseFilter() {
      super("audio.effect.spectrum.amplitude.noise.noise-filter", "Active noise detection & filter", true);
      super.setSkillType(SkillType.ADVANCED);
      inContinuous.setScaleType(ScaleType.LOG2);
      inRandom.setScaleType(ScaleType.LOG2);
      inMaxLevel.setSkillType(SkillType.SIMPLIFIED);
      inBias.setSkillType(SkillType.NORMAL);
      inContinuous.setSkillType(SkillType.ADVANCED);
      inRandom.setSkillType(SkillType.ADVANCED);
      inPeriods.setSkillType(SkillType.ADVANCED);
      inGap.setSkillType(SkillType.ADVANCED);
      inDecay.setSkillType(SkillType.ADVANCED);
      inAttack.setSkillType(SkillType.ADVANCED);
      inBeat.setSkillType(SkillType.ADVANCED);
      inLocked.setSkillType(SkillType.ADVANCED);
   }

   @Override
   public boolean checkForChanges() {
      SpectrumData input = inAudio.peek();
      if (input.nbBins != nbBins || inContinuous.isModified() || inRandom.isModified() || inPeriods.isModified()
            || inBeat.isModified() || inAttack.isModified() || inDecay.isModified())
         return true;
      return false;
   }

   @Override
   protected NoiseSpectrumEngine[] createStates(int nbChans) {
      SpectrumData input = inAudio.peek();
      nbBins = input.nbBins;
      double windowDuration = input.getRealDuration();
      // Attack and decay depend on the window duration, so they are refreshed on every rebuild. The
      // beat factor is refreshed only when its own input changed.
      attackFactor = AudioMath.dbToPowerLevel(inAttack.read() * windowDuration);
      decayFactor = 1.0 / AudioMath.dbToPowerLevel(inDecay.read() * windowDuration);
      if (inBeat.isModified())
         beatFactor = AudioMath.dbToPowerLevel(inBeat.read());
      // The peak used for the max-level cap falls at a fixed 5 dB per second.
      peakDecayFactor = 1.0 / AudioMath.dbToPowerLevel(5.0 * windowDuration);
      // With 0.02 s windows the defaults give maxSize 0.2 / 0.02 = 10 blocks and cstSize 6 / 0.02
      // = 300 blocks; minSize is periods times the windowing overlap, so 15 * 2 = 30 for an
      // overlap of 2.
      int maxSize = (int) (inRandom.read() / windowDuration + 0.5);
      if (maxSize < 1)
         maxSize = 1;
      int minSize = inPeriods.read() * input.windowing.getOverlapping().intValue();
      if (minSize < 2)
         minSize = 2;
      int cstSize = (int) (inContinuous.read() / windowDuration + 0.5);
      System.out.println("maxSize: " + maxSize + "; minSize: " + minSize + "; cstSize: " + cstSize);
      System.out.println("Decay factor: " + Math.sqrt(decayFactor));
      NoiseSpectrumEngine[] result;
      // When the channel count matches, the existing engines are resized rather than replaced, so
      // with an unchanged bin count their per-bin levels and history carry over.
      if (states == null || states.length != nbChans) {
         result = new NoiseSpectrumEngine[nbChans];
         for (int i = 0; i < nbChans; i++)
            result[i] = new NoiseSpectrumEngine(nbBins, maxSize, minSize, cstSize);
      } else {
         result = states;
         for (int i = 0; i < nbChans; i++)
            result[i].setSizes(nbBins, maxSize, minSize, cstSize);
      }
      return result;
   }

   @Override
   public void process(NoiseSpectrumEngine state, int chan, Cmplx[] input, Cmplx[] output) {
      assert input.length == output.length;
      double gapRatio = AudioMath.dbToPowerLevel(inGap.read());
      double biasRatio = AudioMath.dbToPowerLevel(inBias.read());
      boolean isLocked = inLocked.read();
      double threshold = AudioMath.dbToPowerLevel(-100.0);
      float[] history = state.getHistory();
      // When locked, the peak is neither decayed nor raised, since readPeak is skipped and push is
      // never called.
      double peakLevel = isLocked ? state.getPeak() : state.readPeak(peakDecayFactor);
      double maxNoiseLevel = peakLevel * AudioMath.dbToPowerLevel(inMaxLevel.read());
      for (int i = 0; i < input.length; i++) {
         double level = input[i].powerMag();
         double prev = history[i];
         // Clamping prev to the -100 dB floor keeps the multiplicative smoothing from sticking at
         // zero, where prev times attackFactor would hold a rising bin at zero unless it reached
         // beatLevel.
         if (prev < threshold)
            prev = threshold;
         if (!isLocked)
            state.push(i, level);
         double lowerLevel = state.getLowerLevel(i);
         double upperLevel = state.getUpperLevel(i);
         double beatLevel = upperLevel * beatFactor;
         // Drops are always limited, while a rise to beatLevel or above passes unsmoothed.
         if (level < prev * decayFactor)
            level = prev * decayFactor; // Slow decay, to calm down fast drops
         else if (level > prev * attackFactor && level < beatLevel)
            level = prev * attackFactor; // Slow attack, to calm down fast raises
         // A bin that was below the upper level in the previous block must now beat it by the gap
         // ratio to become active again.
         if (prev < upperLevel)
            upperLevel *= gapRatio; // Inactive frequency
         lowerLevel *= biasRatio;
         upperLevel *= biasRatio;
         // A level above the peak-relative cap is replaced by the -100 dB threshold, which
         // effectively disables that bound for this bin.
         if (upperLevel > maxNoiseLevel)
            upperLevel = threshold; // TODO: Make this dependent on the noise level
         if (lowerLevel > maxNoiseLevel)
            lowerLevel = threshold;
         // Whenever the upper level is higher, the amount subtracted is the midpoint of both
         // levels.
         if (upperLevel > lowerLevel)
            lowerLevel = (lowerLevel + upperLevel) / 2;

         history[i] = (float) level;

         // The gain comes from the smoothed power but is applied to the input bin: a level of 4
         // with lowerLevel 1 gives (2 - 1) / 2 = 0.5 in amplitude.
         if (level < upperLevel || level < lowerLevel)
            output[i].set(0.0f, 0.0f);
         else if (level > threshold) {
            double sqLevel = Math.sqrt(level); // amplitude from power
            double ratio = (sqLevel - Math.sqrt(lowerLevel)) / sqLevel;// amplitude to amplitude ratio
            output[i].set(input[i].re * (float) ratio, input[i].im * (float) ratio);
         }
      }
   }

}
