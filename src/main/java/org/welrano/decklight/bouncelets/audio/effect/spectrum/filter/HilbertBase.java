/*
 * Feeds each channel of the incoming wave through its own HilbertFirEngine, which writes one block
 * into each of two outputs. cycle first makes sure the engine array matches the channel count. It
 * then reads the block, prepares both outputs with the input's shape and windowing, and lets each
 * engine fill its channel in both outputs.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.filter;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.test.HilbertFirEngine;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;

public class HilbertBase extends Bouncelet {

   public InAudio inAudio = new InAudio("in", "Input audio wave");
   public OutAudio outAudio1 = new OutAudio("out0", "Output audio wave 0°");
   public OutAudio outAudio2 = new OutAudio("out1", "Output audio wave 90°");

   /**
    * One engine per channel, kept across blocks and created on first use.
    */
   private HilbertFirEngine[] engines;

   public HilbertBase() {
      super("audio.effect.fourier.filter.hilbert-base", "(Internal)");
   }

   @Override
   public void cycle() {
      setup();
      process();
   }

   private void setup() {
      WaveData wave = inAudio.peek();
      // Any change in channel count replaces every engine. setup only peeks at the block to size
      // the array, and process then reads it.
      if (engines == null || engines.length != wave.nbChannels) {
         engines = new HilbertFirEngine[wave.nbChannels];
         for (int i = 0; i < engines.length; i++) {
            engines[i] = new HilbertFirEngine();
         }
      }
   }

   private void process() {
      WaveData inWave = inAudio.read();
      // Both outputs get the input's channel count, frame count and windowing, so the per-channel
      // arrays line up with the input.
      outAudio1.prepare(inWave.nbChannels, inWave.nbFrames, inWave.windowing);
      outAudio2.prepare(inWave.nbChannels, inWave.nbFrames, inWave.windowing);
      WaveData outWave1 = outAudio1.get();
      WaveData outWave2 = outAudio2.get();
      for (int chan = 0; chan < inWave.nbChannels; chan++) {
         float[] in = inWave.data[chan];
         float[] out1 = outWave1.data[chan];
         float[] out2 = outWave2.data[chan];
         engines[chan].process(in, out1, out2);
      }
   }

   @Override
   public int getLatency() {
      // The latency is a static value of the engine class, so every channel has the same latency.
      return HilbertFirEngine.getSampleLatency();
   }

}
