/*
 * Wraps the FIR equalizer in a chain of three parts: a block resizer, the equalizer stage and a
 * second block resizer. Incoming audio is regrouped into blocks of FirEqualizerBase.LENGTH frames,
 * filtered, then regrouped into the configured block size. The macro exposes the first resizer's
 * audio input and the ten band-gain inputs, and only the second resizer's output.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.filter;

import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.convert.format.BlockSize;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.macro.Connector;
import org.welrano.decklight.macro.MacroBouncelet;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

public class FirEqualizer extends MacroBouncelet {

   private final BlockSize blockSizeIn = new BlockSize();
   private final FirEqualizerBase equalizer = new FirEqualizerBase();
   private final BlockSize blockSizeOut = new BlockSize();

   public FirEqualizer() {
      super("audio.effect.fourier.filter.fir-equalizer", "10 bands FIR equalizer");
      super.setSkillType(SkillType.SIMPLIFIED);
   }

   @Override
   public void createInternalConnections(Connector connector) {
      connector.connect(blockSizeIn.outAudio, equalizer.inAudio);
      connector.connect(equalizer.outAudio, blockSizeOut.inAudio);
      // The equalizer's engines were built for LENGTH samples, and each engine call reads and
      // writes exactly that many, so the incoming block size has to match.
      blockSizeIn.inBlockSize.write(FirEqualizerBase.LENGTH);
      blockSizeOut.inBlockSize.write(AudioConfig.getBlockSize());
   }

   @Override
   protected InputPort<?>[] getMacroInputPorts() {
      // The audio input comes first, followed by the bands in rising frequency order.
      return new InputPort<?>[] {
            blockSizeIn.inAudio,
            equalizer.inBand0,
            equalizer.inBand1,
            equalizer.inBand2,
            equalizer.inBand3,
            equalizer.inBand4,
            equalizer.inBand5,
            equalizer.inBand6,
            equalizer.inBand7,
            equalizer.inBand8,
            equalizer.inBand9,
      };
   }

   @Override
   protected OutputPort<?>[] getMacroOutputPorts() {
      return new OutputPort<?>[] {
            blockSizeOut.outAudio
      };
   }

   @Override
   public BounceletBase[] getParts() {
      // Parts are listed in signal order: resize in, equalize, resize out.
      return new BounceletBase[] {
            blockSizeIn,
            equalizer,
            blockSizeOut,
      };
   }

}
