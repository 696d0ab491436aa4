package org.welrano.decklight.bouncelets.audio.effect.spectrum.noise;

import org.welrano.decklight.bouncelets.audio.MaxBuffer;

/**
 * Per-bin lower and upper noise levels. Both read 0 until updated.
 */
public class NoiseLevelEngine {
   /** Size of the max buffer and period of the upper level updates, in blocks */
   private int maxSize;
   private int minSize;
   private int cstSize;
   /** Constant background noise level detector */
   private MaxBuffer cstValues;
   /** Random background noise level detector */
   private MaxBuffer maxValues;
   private MaxBuffer minValues;
   /** Blocks pushed since the last upper level update */
   private int maxCounter;

   private float lowerLevel = 0.0f;
   private float upperLevel = 0.0f;

   public NoiseLevelEngine(int maxSize, int minSize, int cstSize) {
      // cstSize is not checked here.
      if (maxSize < 1 || minSize < 1)
         throw new IllegalArgumentException("Sizes must be both >= 1");
      this.cstValues = new MaxBuffer(cstSize, 0.0f);
      this.maxValues = new MaxBuffer(maxSize, 0.0f);
      this.minValues = new MaxBuffer(minSize, 0.0f);
      setSizes(maxSize, minSize, cstSize);

      this.minValues.push(0.0f);
      this.cstValues.push(0.0f);
   }

   public void setSizes(int maxSize, int minSize, int cstSize) {
      this.maxSize = maxSize;
      this.minSize = minSize;
      this.cstSize = cstSize;
      // Keeps the counter below the new period, so a shrunk maxSize cannot postpone the next upper
      // update.
      maxCounter %= this.maxSize;
      cstValues.setSize(this.cstSize);
      maxValues.setSize(this.maxSize);
      minValues.setSize(this.minSize);
   }

   public void push(float value) {
      // Negated values turn the max buffers into min trackers
      lowerLevel = -cstValues.push(-value);
      float max = maxValues.push(value);
      maxCounter++;
      // Upper is refreshed once per maxSize pushes as the minimum of the last minSize window
      // maxima. With maxSize 4 that is every 4 blocks.
      if (maxCounter >= maxSize) {
         maxCounter = 0;
         upperLevel = -minValues.push(-max);
      }
   }

   public float getLowerLevel() {
      return lowerLevel;
   }

   public float getUpperLevel() {
      return upperLevel;
   }
}
