/*
 * Splits a spectrum into two complementary outputs. Bins chosen by a MelodyExtractor go to melody,
 * and every other bin goes to rest, so the two outputs add up to the input bin by bin. setup
 * prepares both outputs and rebuilds the extractor when the spectrum shape or any parameter
 * changes. process gets one bin set from the extractor and applies it to every channel.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.filter;

import java.util.BitSet;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.AudioMath;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;
import org.welrano.decklight.ports.InInt;

public class Melody extends Bouncelet {

   public InSpectrum inAudio = new InSpectrum("in", "Input audio spectrum");
   public InInt inCount = new InInt("count", "Maximum polyphony", 30, 1, 200);
   public InDouble inSeparation = new InDouble("separation", "Separation from neighboring noise [dB]", 7.5, 0, 100);
   public InDouble inDominance = new InDouble("dominance", "Domination over average signal [dB]", 5, -100, 100);
   public InDouble inMinFreq = new InDouble("minFreq", "Minimum extracted frequencies [Hz]", 150, 16, 1000);

   public OutSpectrum outMelody = new OutSpectrum("melody", "Melody");
   public OutSpectrum outRest = new OutSpectrum("rest", "Rest");

   /**
    * Created in setup, and process requires it to exist. A rebuild replaces it together with any
    * state it held.
    */
   private MelodyExtractor engine;

   public Melody() {
      super("audio.effect.spectrum.filter.melody", "Extract dominant slow melodies");
      super.setSkillType(SkillType.ADVANCED);
      inMinFreq.setScaleType(ScaleType.LOG2);
      inDominance.setScaleType(ScaleType.CUBEROOT);
      inMinFreq.setSkillType(SkillType.NORMAL);
      inCount.setSkillType(SkillType.ADVANCED);
      inSeparation.setSkillType(SkillType.ADVANCED);
      inDominance.setSkillType(SkillType.ADVANCED);
   }

   @Override
   public void cycle() {
      setup();
      process();
   }

   private void setup() {
      SpectrumData data = inAudio.read();
      // Only outMelody's result is used as the change signal, because both outputs are prepared
      // from the same data.
      boolean changes = outMelody.prepare(data);
      outRest.prepare(data);
      if (changes
            || inCount.isModified()
            || inSeparation.isModified()
            || inDominance.isModified()
            || inMinFreq.isModified()) {
         // Separation and dominance are given in dB and passed to the extractor as power ratios.
         float separationRatio = (float) AudioMath.dbToPowerLevel(inSeparation.read());
         float dominationRatio = (float) AudioMath.dbToPowerLevel(inDominance.read());
         double minFreq = inMinFreq.read();
         // Bins are sampleRate/nbFrames apart, and the result is truncated. Example: 150 Hz with
         // 1024 frames at 44100 Hz gives 150*1024/44100 = 3.48, so minBin is 3.
         int minBin = (int) ((minFreq * data.getNbFrames()) / AudioConfig.getSampleRate());
         engine = new MelodyExtractor(data.nbBins, inCount.read(), separationRatio, dominationRatio, minBin);
      }
   }

   private void process() {
      SpectrumData inSpectrum = inAudio.read();
      // The extractor sees every channel's data at once and returns a single set of bins.
      BitSet melodyBins = engine.process(inSpectrum.data);
      SpectrumData melodyData = outMelody.get();
      SpectrumData restData = outRest.get();
      for (int chan = 0; chan < inSpectrum.nbChannels; chan++) {
         Cmplx[] in = inSpectrum.data[chan];
         Cmplx[] melody = melodyData.data[chan];
         Cmplx[] rest = restData.data[chan];
         // Each bin goes to exactly one output, and the other output's bin is cleared, so no
         // values remain from earlier blocks.
         for (int i = 0; i < in.length; i++) {
            if (melodyBins.get(i)) {
               melody[i].set(in[i]);
               rest[i].clear();
            } else {
               melody[i].clear();
               rest[i].set(in[i]);
            }
         }
      }
   }

}
