/*
 * Runs one FirEqualizerEngine per channel. The ten dB gain inputs are converted to linear levels
 * in setup. Before each block, every channel's engine receives those levels and then filters the
 * block. createStates builds the engines with LENGTH samples each. All channels share the single
 * levels array, and each engine copies it when it is set.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.filter;

import org.welrano.decklight.bouncelets.audio.base.AudioMath;
import org.welrano.decklight.bouncelets.audio.base.AudioStateWaveBouncelet;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;

public class FirEqualizerBase extends AudioStateWaveBouncelet<FirEqualizerEngine> {

   /**
    * The block length is 1024 frames. The engine's buffers, its FFT size and this stage's latency
    * are all derived from it.
    */
   final static PowerOf2 LENGTH = PowerOf2.p1024;

   public InAudio inAudio = new InAudio("in", "Input audio wave");
   /**
    * Each band defaults to 0 dB and ranges from -100 to +20 dB. The Hz ranges in the descriptions
    * match the boundaries in the engine's frequencies table.
    */
   public InDouble inBand0 = new InDouble("band0", "[0-43 Hz]", 0, -100, 20);
   public InDouble inBand1 = new InDouble("band1", "[43-86 Hz]", 0, -100, 20);
   public InDouble inBand2 = new InDouble("band2", "[86-172 Hz]", 0, -100, 20);
   public InDouble inBand3 = new InDouble("band3", "[172-345 Hz]", 0, -100, 20);
   public InDouble inBand4 = new InDouble("band4", "[345-689 Hz]", 0, -100, 20);
   public InDouble inBand5 = new InDouble("band5", "[689-1378 Hz]", 0, -100, 20);
   public InDouble inBand6 = new InDouble("band6", "[1378-2756 Hz]", 0, -100, 20);
   public InDouble inBand7 = new InDouble("band7", "[2756-5512 Hz]", 0, -100, 20);
   public InDouble inBand8 = new InDouble("band8", "[5512-11025 Hz]", 0, -100, 20);
   public InDouble inBand9 = new InDouble("band9", "[11025-22050 Hz]", 0, -100, 20);

   public OutAudio outAudio = new OutAudio("out", "Output audio wave");

   private InDouble[] inBands = new InDouble[] { inBand0, inBand1, inBand2, inBand3, inBand4, inBand5, inBand6, inBand7,
         inBand8, inBand9, };
   /**
    * Linear gains in band order. Java starts the array at zeros, and it is written only when some
    * band reports a change.
    */
   private final float[] levels = new float[inBands.length];

   public FirEqualizerBase() {
      super("audio.effect.fourier.filter.fir-equalizer-base", "(Internal)");
      super.setSkillType(SkillType.SIMPLIFIED);
      for (InDouble inBand : inBands) {
         inBand.setSkillType(SkillType.SIMPLIFIED);
         inBand.setScaleType(ScaleType.CUBEROOT);
      }
   }

   @Override
   public boolean checkForChanges() {
      return false;
   }

   @Override
   protected FirEqualizerEngine[] createStates(int nbChans) {
      FirEqualizerEngine[] result = new FirEqualizerEngine[nbChans];
      for (int i = 0; i < nbChans; i++) {
         result[i] = new FirEqualizerEngine(LENGTH.intValue());
      }
      return result;
   }

   @Override
   public void setup(boolean changes) {
      // One modified band is enough to recompute all ten levels.
      boolean modified = false;
      for (InDouble inBand : inBands) {
         if (inBand.isModified()) {
            modified = true;
            break;
         }
      }
      if (modified) {
         for (int i = 0; i < inBands.length; i++) {
            levels[i] = (float) AudioMath.dbToLevel(inBands[i].read());
         }
      }
      // The levels are updated before the base setup runs.
      super.setup(changes);
   }

   @Override
   public int getLatency() {
      int length = LENGTH.intValue();
      // The overlap-add in the engine delays output by one block (length), and the centered
      // kernels add length/2 more. For 1024 that gives 1024 + 512 = 1536 frames.
      return 3 * length / 2;
   }

   @Override
   public void process(FirEqualizerEngine state, float[] in, float[] out) {
      // setLevels rebuilds the combined filter on every block, even when the levels did not
      // change.
      state.setLevels(levels);
      state.process(in, out);
   }

}
