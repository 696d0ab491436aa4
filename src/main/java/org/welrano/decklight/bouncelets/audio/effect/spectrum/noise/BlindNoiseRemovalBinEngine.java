/*
 * Tracks two noise floors for one bin: raw magnitudes feed the constant-floor tracker, while the
 * random-floor tracker is fed whatever the max buffer, sized by noisePeriod, returns for each
 * push; both trackers use the same nbSkip.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.noise;

import org.welrano.decklight.bouncelets.audio.MaxBuffer;
import org.welrano.decklight.bouncelets.audio.NthMinTracker;

public class BlindNoiseRemovalBinEngine {

   private MaxBuffer maxBuffer;
   private NthMinTracker rndNoiseTracker;
   private NthMinTracker cstNoiseTracker;

   public BlindNoiseRemovalBinEngine(int noisePeriod, int nbSkip) {
      maxBuffer = new MaxBuffer(noisePeriod, 1.0f);
      rndNoiseTracker = new NthMinTracker(nbSkip);
      cstNoiseTracker = new NthMinTracker(nbSkip);
   }

   public void push(float value) {
      cstNoiseTracker.push(value);
      float curMax = maxBuffer.push(value);
      rndNoiseTracker.push(curMax);
   }

   public float getCstFloor() {
      return cstNoiseTracker.getResult();
   }

   public float getRndFloor() {
      return rndNoiseTracker.getResult();
   }

}
