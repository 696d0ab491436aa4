/*
 * Keeps a per-bin noise profile for one channel and uses it to attenuate spectra. analyze records
 * per-bin minimum and maximum power over non-silent frames. startProcessing turns those levels
 * into cut and subtract thresholds, and process zeroes or scales each bin against those thresholds
 * times the bias factor. The constructor already starts an analysis.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.noise;

import java.util.Arrays;

import org.welrano.common.math.Cmplx;

public class ProfiledNoiseRemovalEngine {

   private final int nbBins;
   private final int nbSkip;
   private final float[] minLevels;
   private final float[] maxLevels;
   private boolean analyzing = true;
   private int countDown;
   private long nbSamples;
   private final float[] subLevels;
   private final float[] cutLevels;
   private float biasFactor = 1;

   public ProfiledNoiseRemovalEngine(int nbBins, int nbSkip) {
      this.nbBins = nbBins;
      this.nbSkip = nbSkip;
      minLevels = new float[nbBins];
      maxLevels = new float[nbBins];
      subLevels = new float[nbBins];
      cutLevels = new float[nbBins];
      startAnalysis();
   }

   public int getNbBins() {
      return nbBins;
   }

   public void startAnalysis() {
      Arrays.fill(minLevels, Float.POSITIVE_INFINITY);
      Arrays.fill(maxLevels, Float.NEGATIVE_INFINITY);
      continueAnalysis();
   }

   public void continueAnalysis() {
      // Minimums skip the first nbSkip + 1 non-silent frames (4 when nbSkip is 3). Maximums are
      // taken from every frame.
      countDown = nbSkip + 1;
      analyzing = true;
      nbSamples = 0;
   }

   public void analyze(Cmplx[] input) {
      if (input.length != nbBins)
         throw new IllegalArgumentException();
      boolean nonZero = false;
      for (int i = 0; i < nbBins; i++) {
         float powerMag = input[i].powerMag();
         if (powerMag > 0) {
            nonZero = true;
            if (countDown == 0 && powerMag < minLevels[i])
               minLevels[i] = powerMag;
            if (powerMag > maxLevels[i])
               maxLevels[i] = powerMag;
         }
      }
      // A frame with no positive bin neither counts as a sample nor advances the countdown.
      if (!nonZero)
         return;
      nbSamples++;
      if (countDown > 0)
         countDown--;
   }

   public boolean isAnalyzing() {
      return analyzing;
   }

   public void startProcessing(boolean continuousOnly, float cutSubBalance) {
      if (cutSubBalance < 0 || cutSubBalance > 1)
         throw new IllegalArgumentException();
      analyzing = false;
      for (int i = 0; i < nbBins; i++) {
         float min = minLevels[i];
         // Widens the peak by (n + 1) / n, e.g. 10/9 after 9 frames, a margin that shrinks as
         // frames accumulate.
         float max = maxLevels[i] * ((float) (nbSamples + 1) / nbSamples);
         assert (min <= max);
         if (continuousOnly) {
            cutLevels[i] = min;
            subLevels[i] = min * cutSubBalance;
         } else {
            cutLevels[i] = max;
            // The balance slides the subtract level from min to max: min 2, max 10 and balance .5
            // give 6, with the cut at 10.
            subLevels[i] = min + (max - min) * cutSubBalance;
         }
      }
   }

   public void setBiasFactor(float value) {
      biasFactor = value;
   }

   public void process(Cmplx[] input, Cmplx[] output) {
      if (input.length != nbBins || output.length != nbBins)
         throw new IllegalArgumentException();
      for (int i = 0; i < nbBins; i++) {
         float srcMag = input[i].powerMag();
         float cut = cutLevels[i] * biasFactor;
         float sub = subLevels[i] * biasFactor;
         // A bin at or below a threshold is zeroed. Any other bin keeps its phase and is scaled by
         // (src - sub) / src, e.g. power 20 with sub 6 gives 0.7.
         if (srcMag <= cut || srcMag <= sub) {
            output[i].set(0, 0);
            continue;
         }
         output[i].set(input[i]);
         float dstMag = srcMag - sub;
         float ratio = dstMag / srcMag;
         output[i].mul(ratio);
      }
   }

}
