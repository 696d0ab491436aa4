/*
 * Per-channel state for NoiseFilter: one NoiseLevelEngine per bin, a per-bin history array that
 * the caller reads and writes directly, and a running power peak.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.noise;

public class NoiseSpectrumEngine {

   private NoiseLevelEngine[] levels;
   private float[] history;
   private double peakLevel;

   public NoiseSpectrumEngine(int nbBins, int maxSize, int minSize, int cstSize) {
      setSizes(nbBins, maxSize, minSize, cstSize);
   }

   public void setSizes(int nbBins, int maxSize, int minSize, int cstSize) {
      // Engines and a zeroed history are rebuilt only when the bin count changes; otherwise the
      // existing engines are resized and the history is kept.
      if (levels == null || levels.length != nbBins) {
         levels = new NoiseLevelEngine[nbBins];
         for (int i = 0; i < nbBins; i++)
            levels[i] = new NoiseLevelEngine(maxSize, minSize, cstSize);
         history = new float[nbBins];
      } else {
         for (int i = 0; i < nbBins; i++)
            levels[i].setSizes(maxSize, minSize, cstSize);
      }

   }

   public void push(int bin, double value) {
      levels[bin].push((float) value);
      if (value > peakLevel)
         peakLevel = value;
   }

   public double getLowerLevel(int bin) {
      return levels[bin].getLowerLevel();
   }

   public double getUpperLevel(int bin) {
      return levels[bin].getUpperLevel();
   }

   public float[] getHistory() {
      return history;
   }

   public double getPeak() {
      return peakLevel;
   }

   /**
    * Returns the peak before decaying it: with peak 1.0 and factor 0.9 this returns 1.0, and the
    * next call returns 0.9 unless push raises it first.
    */
   public double readPeak(double decayFactor) {
      double result = peakLevel;
      peakLevel *= decayFactor;
      return result;
   }

}
