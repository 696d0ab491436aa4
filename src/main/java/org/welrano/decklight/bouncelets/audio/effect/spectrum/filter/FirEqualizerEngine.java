/*
 * Applies a ten-band equalizer by fast convolution. The constructor builds one frequency-domain
 * kernel per band. setLevels mixes these kernels into a single filter spectrum, weighted by the
 * band gains. process multiplies the spectrum of each zero-padded input block by that filter,
 * transforms back and overlap-adds the result. Each process call consumes and produces exactly
 * length samples.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.filter;

import org.welrano.common.dsp.BooFFT;
import org.welrano.common.dsp.Windows;
import org.welrano.common.math.Cmplx;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;

public class FirEqualizerEngine {

   private final static int NB_BANDS = 10;
   /**
    * Nine boundaries in Hz separate the ten bands. The last band has no upper entry because it
    * runs to the top bin.
    */
   private final static double frequencies[] = { 43.0, 86.0, 172.0, 345.0, 689.0, 1378.0, 2756.0, 5512.0,
         11025.0 };

   private final int length;
   private final float[] levels;
   private final BooFFT fft;
   /**
    * kernels[b] is the spectrum of band b's impulse response, with length+1 bins. That is the same
    * size as spectrum and filter, so they can be multiplied bin by bin.
    */
   private final Cmplx[][] kernels;
   private final Cmplx[] spectrum;
   private final Cmplx[] filter;
   private final float[] bufferIn;
   private final float[] bufferOut;
   private final Cmplx work = Cmplx.newCmplx();
   /**
    * Alternates between 0 and length, choosing which half of bufferOut holds the finished sum.
    */
   private int mergeIndex = 0;

   public FirEqualizerEngine(int length) {
      this.length = length;
      this.levels = new float[NB_BANDS];
      this.fft = BooFFT.getInstance(length);
      this.kernels = Cmplx.newArray(NB_BANDS, length + 1);
      this.spectrum = Cmplx.newArray(length + 1);
      this.filter = Cmplx.newArray(length + 1);
      // bufferIn receives the 2*length-sample inverse transform. bufferOut holds two length-sized
      // halves for the overlap-add.
      bufferIn = new float[length * 2];
      bufferOut = new float[length * 2];
      buildKernels();
   }

   // One Hann-windowed band-pass kernel spectrum per band
   private void buildKernels() {
      // The band mask has length/2+1 bins, so its inverse transform is a length-tap kernel.
      // Padding that kernel to 2*length lets it convolve a length-sample block without
      // wrap-around, since the linear result has 2*length-1 samples.
      int nbBins = length / 2 + 1;
      Cmplx[] filter = Cmplx.newArray(nbBins);
      float[] response = new float[length];
      float[] centered = new float[length];
      float[] hann = new float[length];
      Windows.fillWindow(hann, length, Windows.HannCoefs);
      BooFFT hfft = BooFFT.getInstance(length / 2);
      // At 44100 Hz with length 1024, bins are about 43.07 Hz apart. The 43 Hz boundary rounds to
      // bin 1.
      double binSpace = AudioConfig.getSampleRate() / (double) length;
      int startBin = 0;
      int stopBin = 0;
      for (int band = 0; band < NB_BANDS; band++) {
         // Bands tile the bins with no gap: each band starts where the previous one stopped, and
         // band 0 starts at DC.
         startBin = stopBin;
         if (band == NB_BANDS - 1) {
            stopBin = nbBins;
         } else {
            // Example: at 43.07 Hz per bin, the 11025 Hz boundary gives 255.98 + 0.5, which
            // truncates to bin 256. The last band then covers bins 256 to 512.
            stopBin = (int) ((frequencies[band] / binSpace) + 0.5);
         }
         for (int i = 0; i < nbBins; i++) {
            if (i >= startBin && i < stopBin) {
               filter[i].set(1, 0);
            } else {
               filter[i].set(0, 0);
            }
         }
         // The inverse of a real mask is symmetric around sample 0. The rotation below moves its
         // peak to sample length/2, which makes the kernel causal.
         hfft.backC2R(filter, response);
         for (int i = 0; i < length; i++) {
            centered[i] = response[(i + length / 2) % length];
         }
         for (int i = 0; i < length; i++) {
            // The Hann taper shortens the ringing of the brick-wall mask, and each kernel is also
            // scaled by 0.5.
            centered[i] *= hann[i] * 0.5f;
         }
         fft.forwR2CPadded(centered, kernels[band], 2);
      }
   }

   public void setLevels(float[] levels) {
      if (levels.length != NB_BANDS) {
         throw new IllegalArgumentException();
      }
      System.arraycopy(levels, 0, this.levels, 0, NB_BANDS);
      updateFilter();
   }

   private void updateFilter() {
      // add accumulates, so stale values have to be cleared first.
      for (int i = 0; i < filter.length; i++) {
         filter[i].set(0, 0);
      }
      // The band masks cover every bin exactly once, so ten equal levels sum to one scaled impulse
      // at length/2. That is a flat response with a pure delay.
      for (int b = 0; b < NB_BANDS; b++) {
         for (int i = 0; i < spectrum.length; i++) {
            work.set(kernels[b][i]);
            work.mul(levels[b]);
            filter[i].add(work);
         }
      }
   }

   public void process(float[] in, float[] out) {
      fft.forwR2CPadded(in, spectrum, 2);
      for (int i = 0; i < spectrum.length; i++) {
         spectrum[i].mul(filter[i]);
      }
      // bufferIn now holds the 2*length-sample linear convolution of the block with the filter.
      fft.backC2R(spectrum, bufferIn);
      int addIndex = mergeIndex;
      int setIndex = length - mergeIndex;
      // With mergeIndex at 0, the output is the stored upper half. The new head is added into the
      // lower half, and the new tail overwrites the upper half. The next call swaps the roles. As
      // a result, each output is one block's tail plus the next block's head, one block late.
      // Within each i, out is read before bufferOut[setIndex+i] is overwritten.
      for (int i = 0; i < length; i++) {
         out[i] = bufferOut[setIndex + i]; // copy stored data
         bufferOut[addIndex + i] += bufferIn[i]; // add new data
         bufferOut[setIndex + i] = bufferIn[i + length]; // set new data
      }
      mergeIndex = setIndex;
   }

   public int getSampleLatency() {
      return length;
   }

}
