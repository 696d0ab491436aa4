/*
 * Removes steady background noise from a spectrum in two phases chosen by the mode port. While
 * analyzing, each channel's engine records a per-bin noise profile and the audio passes through
 * unchanged; while processing, each engine attenuates bins against that profile. cycle runs setup,
 * which builds or adopts engines and pushes port changes into them, then process, which moves one
 * frame through the engines. Engines live in a static array shared by every instance with a
 * matching layout, so a recorded profile outlives the instance that made it.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.noise;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.AudioMath;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InBoolean;
import org.welrano.decklight.ports.InDouble;
import org.welrano.decklight.ports.InputPort;

public class ProfiledNoiseRemoval extends Bouncelet {

   public static enum Mode {
      START_ANALYZE, CONTINUE_ANALYZE, PROCESS
   }

   public InSpectrum inAudio = new InSpectrum("in", "Input audio spectrum");
   public InputPort<Mode> inMode = new InputPort<>(Mode.class, "mode",
         "Analyze / Process", Mode.START_ANALYZE);
   public InDouble inBalance = new InDouble("balance",
         "Balance between cutting and subtracting", .5, 0., 1.);
   public InDouble inBias = new InDouble("bias",
         "Noise reduction bias [dB]", 0., -10, 40);
   public InBoolean inContinuousOnly = new InBoolean("continuous-only",
         "Only remove continuous (non stochastic) noise", false);
   public InBoolean inNoiseOutput = new InBoolean("noise-output",
         "Output noise only instead of denoised signal", false);
   public OutSpectrum outDenoised = new OutSpectrum("out",
         "Denoised output audio spectrum");

   /**
    * Starting at -1 makes the first frame's layout differ, so the first cycle builds or adopts
    * engines.
    */
   private int nbChans = -1;
   private int nbBins = -1;
   private ProfiledNoiseRemovalEngine[] engines = null;
   private Mode mode = null;
   private float balance;
   private boolean continuousOnly;
   private boolean noiseOutput;

   public ProfiledNoiseRemoval() {
      super(
            "audio.effect.spectrum.amplitude.noise.noise-removal.nr-profiled",
            "Noise Removal with profiled pre-analysis (on noise-only fragments)",
            false);
      inContinuousOnly.setSkillType(SkillType.ADVANCED);
   }

   @Override
   public void cycle() {
      setup();
      process();
   }

   private void setup() {
      boolean changes = false;
      SpectrumData spectrum = inAudio.peek();
      if (spectrum.nbBins != nbBins || spectrum.nbChannels != nbChans)
         changes = true;
      if (changes) {
         nbBins = spectrum.nbBins;
         nbChans = spectrum.nbChannels;
         // Engines are rebuilt only when the shared set does not match the new layout; otherwise
         // this instance adopts them together with their recorded levels and settings.
         if (lastAnalysis == null || lastAnalysis.length != nbChans
               || lastAnalysis[0].getNbBins() != nbBins) {
            engines = new ProfiledNoiseRemovalEngine[nbChans];
            for (int i = 0; i < nbChans; i++)
               engines[i] = new ProfiledNoiseRemovalEngine(nbBins,
                     spectrum.windowing.getOverlapping().intValue() - 1);
            lastAnalysis = engines;
            float biasFactor = (float) AudioMath.dbToPowerLevel(inBias.peek().doubleValue());
            for (ProfiledNoiseRemovalEngine engine : engines)
               engine.setBiasFactor(biasFactor);
         } else
            engines = lastAnalysis;
      }
      // This block runs before the mode block, so a switch to PROCESS in the same cycle derives
      // thresholds from the fresh balance. The mode is only peeked here, which leaves its modified
      // flag for the block below.
      if (inContinuousOnly.isModified() || inBalance.isModified()) {
         continuousOnly = inContinuousOnly.read().booleanValue();
         balance = (float) inBalance.read().doubleValue();
         mode = inMode.peek();
         if (mode == Mode.PROCESS)
            for (ProfiledNoiseRemovalEngine engine : engines)
               engine.startProcessing(continuousOnly, balance);
      }
      // START_ANALYZE clears the recorded levels, CONTINUE_ANALYZE keeps them and adds new frames,
      // and PROCESS freezes them into thresholds.
      if (inMode.isModified()) {
         mode = inMode.read();
         for (ProfiledNoiseRemovalEngine engine : engines) {
            if (mode == Mode.START_ANALYZE)
               engine.startAnalysis();
            else if (mode == Mode.CONTINUE_ANALYZE)
               engine.continueAnalysis();
            else if (mode == Mode.PROCESS)
               engine.startProcessing(continuousOnly, balance);
         }
      }
      // The dB value becomes a power factor that scales both thresholds, so positive bias removes
      // more.
      if (inBias.isModified()) {
         double biasDb = inBias.read().doubleValue();
         float biasFactor = (float) AudioMath.dbToPowerLevel(biasDb);
         for (ProfiledNoiseRemovalEngine engine : engines)
            engine.setBiasFactor(biasFactor);
      }
      if (inNoiseOutput.isModified()) {
         noiseOutput = inNoiseOutput.read().booleanValue();
      }
   }

   private void process() {
      SpectrumData inSpectrum = inAudio.read();
      outDenoised.prepare(inSpectrum);
      SpectrumData outSpectrum = outDenoised.get();
      for (int chan = 0; chan < nbChans; chan++) {
         ProfiledNoiseRemovalEngine engine = engines[chan];
         Cmplx[] input = inSpectrum.data[chan];
         Cmplx[] output = outSpectrum.data[chan];
         // In analysis modes the frame only feeds the profile. The copy is needed only when the
         // output arrays are not the input arrays.
         if (mode == Mode.START_ANALYZE || mode == Mode.CONTINUE_ANALYZE) {
            engine.analyze(input);
            if (input != output) // copy unprocessed channel to output
               for (int i = 0; i < input.length; i++)
                  output[i].set(input[i]);
         } else if (mode == Mode.PROCESS) {
            engine.process(input, output);
            // Combining input and denoised bins with dif leaves the part that was removed.
            if (noiseOutput)
               for (int i = 0; i < nbBins; i++)
                  output[i].dif(input[i], output[i]);
         }
      }
   }

   /**
    * Set every time engines are built, so it holds the most recent set for all instances.
    */
   private static ProfiledNoiseRemovalEngine[] lastAnalysis = null;
}
