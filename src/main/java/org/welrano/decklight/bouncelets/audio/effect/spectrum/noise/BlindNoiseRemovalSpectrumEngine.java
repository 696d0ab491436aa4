/*
 * Holds one BlindNoiseRemovalBinEngine per bin, all built with the same noisePeriod and nbSkip,
 * and routes pushes and floor queries by bin index; an index outside 0 to nbBins - 1 throws
 * ArrayIndexOutOfBoundsException.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.noise;

public class BlindNoiseRemovalSpectrumEngine {

   private final BlindNoiseRemovalBinEngine[] binEngines;

   public BlindNoiseRemovalSpectrumEngine(int nbBins, int noisePeriod, int nbSkip) {
      binEngines = new BlindNoiseRemovalBinEngine[nbBins];
      for (int i = 0; i < nbBins; i++)
         binEngines[i] = new BlindNoiseRemovalBinEngine(noisePeriod, nbSkip);
   }

   public void push(int bin, float value) {
      binEngines[bin].push(value);
   }

   public float getCstFloor(int bin) {
      return binEngines[bin].getCstFloor();
   }

   public float getRndFloor(int bin) {
      return binEngines[bin].getRndFloor();
   }
}
