/*
 * Builds a formant-shifting effect from five internal parts wired in createInternalConnections.
 * The incoming spectrum feeds both a formant analysis and the final filter. The formant shape
 * reaches the morph twice, directly and through the shape shifter, and the morphed shape drives
 * the filter that yields the output. The getters expose inner ports, while the macro interface
 * lists the spectrum, shift ratio and detune inputs and the filter output.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch;

import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.bouncelets.audio.analysis.Formants;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.filter.Filter;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.shape.ShapeMorph;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.shape.ShapeShifter;
import org.welrano.decklight.bouncelets.audio.flow.SpectrumPipe;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.macro.Connector;
import org.welrano.decklight.macro.MacroBouncelet;
import org.welrano.decklight.ports.InDouble;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

public class ChipMunk extends MacroBouncelet {

   private final SpectrumPipe pipe = new SpectrumPipe();
   private final Formants formants = new Formants();
   private final ShapeShifter shapeShifter = new ShapeShifter();
   private final ShapeMorph shapeMorph = new ShapeMorph();
   private final Filter filter = new Filter();
   private final BounceletBase[] parts = { pipe, formants, shapeShifter,
         shapeMorph, filter };

   public ChipMunk() {
      super("audio.effect.spectrum.pitch.chipmunk",
            "Shift the formants");
      super.setSkillType(SkillType.ADVANCED);
   }

   public InSpectrum getInSpectrum() {
      return pipe.inSpectrum;
   }

   public OutSpectrum getOutSpectrum() {
      return filter.outSpectrum;
   }

   public InDouble getInRatio() {
      return shapeShifter.inShiftRatio;
   }

   public InDouble getInDecayFreq() {
      return formants.inDecayFreq;
   }

   public InDouble getInThreshold() {
      return shapeMorph.inThreshold;
   }

   @Override
   public void createInternalConnections(Connector connector) {
      connector.connect(pipe.outSpectrum, formants.inSpectrum);
      connector.connect(formants.outShape, shapeShifter.inFreqs);
      connector.connect(formants.outShape, shapeMorph.inFreqs1);
      connector.connect(shapeShifter.outFreqs, shapeMorph.inFreqs2);
      connector.connect(pipe.outSpectrum, filter.inSpectrum);
      connector.connect(shapeMorph.outFreqs, filter.inShape);

      // Adds the parts' own nested wiring after the links above. The decay frequency is then
      // written, giving the formant analysis a starting value of 0.05.
      super.createDeepInternalConnections(connector, parts);
      formants.inDecayFreq.write(0.05);
   }

   @Override
   protected InputPort<?>[] getMacroInputPorts() {
      // Decay frequency and threshold can be reached through getters but are not listed as macro
      // inputs.
      return new InputPort[] { pipe.inSpectrum, shapeShifter.inShiftRatio,
            shapeShifter.inDetune };
   }

   @Override
   protected OutputPort<?>[] getMacroOutputPorts() {
      return new OutputPort[] { filter.outSpectrum };
   }

   @Override
   public BounceletBase[] getParts() {
      // Hands the five parts to getDeepParts rather than returning the array directly.
      return super.getDeepParts(parts);
   }

}
