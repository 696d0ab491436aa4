/*
 * Removes noise from a stream of spectra without a separate noise sample: for each channel and bin
 * it estimates a constant floor and a random floor from the signal itself, then subtracts from
 * each bin's magnitude. createStates converts the noise-period and ignore-duration seconds into
 * block counts and builds one BlindNoiseRemovalSpectrumEngine per channel. process pushes each bin
 * magnitude into that channel's engine and reads both floors back to decide whether the bin is
 * zeroed, scaled or passed. The engines keep their state between blocks, so the floors follow the
 * signal over time.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.noise;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.bouncelets.audio.base.AudioMath;
import org.welrano.decklight.bouncelets.audio.base.AudioStateSpectrumBouncelet;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.ports.InDouble;
import org.welrano.decklight.ports.InputPort;

public class BlindNoiseRemoval extends AudioStateSpectrumBouncelet<BlindNoiseRemovalSpectrumEngine> {

   public enum Mode {
      ANALYZE,
      PROCESS;
   }

   public InSpectrum inAudio = new InSpectrum("in", "Input audio spectrum");
   public InputPort<Mode> inMode = new InputPort<>(Mode.class, "mode", "Analyze / Process", Mode.ANALYZE);
   public InDouble inNoisePeriod = new InDouble("noise-period", "Noise period [s]", 1.0, 0.01, 10);
   public InDouble inIgnoreDuration = new InDouble("ignore-duration",
         "Total duration of noise-free signal [s]", 0.2, 0.0, 30);
   public InDouble inBias = new InDouble("bias", "Noise reduction bias [dB]", 0.0, -10, 40);
   public OutSpectrum outAudio = new OutSpectrum("out", "Output audio spectrum");

   public BlindNoiseRemoval() {
      super("audio.effect.spectrum.amplitude.noise.noise-removal.nr-blind", "Noise Removal with blind pre-analysis (on signal+noise fragments)", true);
      inNoisePeriod.setScaleType(ScaleType.LOG2);
      inIgnoreDuration.setScaleType(ScaleType.CUBEROOT);
   }

   /**
    * Reports a change only when mode, noise period or ignore duration was modified; bias needs no
    * rebuild because process reads it on every call.
    */
   @Override
   public boolean checkForChanges() {
      if (!inMode.isModified() && !inNoisePeriod.isModified() && !inIgnoreDuration.isModified())
         return false;
      return true;
   }

   @Override
   protected BlindNoiseRemovalSpectrumEngine[] createStates(int nbChans) {
      inMode.read();
      SpectrumData input = inAudio.peek();
      double blockDuration = input.getRealDuration();
      double noiseDuration = inNoisePeriod.read();
      double skipDuration = inIgnoreDuration.read();
      // Durations are rounded to whole blocks: with 0.05 s blocks, a 1.0 s noise period gives
      // (int)(20 + 0.5) = 20, and the period is never allowed below 1.
      int noisePeriod = (int) (noiseDuration / blockDuration + 0.5);
      if (noisePeriod < 1)
         noisePeriod = 1;
      int nbSkip = (int) (skipDuration / blockDuration + 0.5);
      System.out.println("noisePeriod: " + noisePeriod + ", nbSkip: " + nbSkip);
      BlindNoiseRemovalSpectrumEngine[] result = new BlindNoiseRemovalSpectrumEngine[nbChans];
      for (int c = 0; c < nbChans; c++)
         result[c] = new BlindNoiseRemovalSpectrumEngine(input.nbBins, noisePeriod, nbSkip + 1);
      return result;
   }

   @Override
   public void process(BlindNoiseRemovalSpectrumEngine state, int chan, Cmplx[] input, Cmplx[] output) {
      double threshold = AudioMath.dbToLevel(-100);
      float biasFactor = (float) AudioMath.dbToLevel(inBias.read());
      for (int i = 0; i < input.length; i++) {
         float level = input[i].mag();
         // Zero-magnitude bins are not pushed, so silent bins leave the floors as they were.
         if (level > 0.0f)
            state.push(i, level);
         float cstLevel = state.getCstFloor(i);
         float rndLevel = state.getRndFloor(i);
         // The midpoint between the constant and random floors, scaled by the bias, is the amount
         // subtracted from surviving bins.
         float subLevel = (cstLevel + rndLevel) / 2 * biasFactor;
         // Worked case with bias 0 dB (factor 1): cstLevel 0.2 and rndLevel 0.4 give subLevel 0.3,
         // so level 1.0 is scaled by 0.7 to magnitude 0.7 with its phase kept, while level 0.35 is
         // zeroed because it is below rndLevel.
         if (level <= subLevel || level <= rndLevel) {
            output[i].set(0.0f, 0.0f);
         } else {
            if (level > threshold) {
               // TODO: Here it could be better to compute an average level over the stationary part...
               double ratio = (level - subLevel) / level;
               output[i].set(input[i].re * (float) ratio, input[i].im * (float) ratio);
            } else if (input != output)
               output[i].set(input[i]);
         }
      }
   }

}
