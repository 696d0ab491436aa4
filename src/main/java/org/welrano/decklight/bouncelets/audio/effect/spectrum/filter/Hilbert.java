/*
 * Macro that feeds audio in 2048-frame blocks to a HilbertBase stage and regroups its two output
 * waves back to the configured block size. The two outputs are labeled 0° and 90° by HilbertBase's
 * ports. Each output needs its own resizer because each BlockSize has one audio input and one
 * output.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.filter;

import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.convert.format.BlockSize;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.macro.Connector;
import org.welrano.decklight.macro.MacroBouncelet;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

public class Hilbert extends MacroBouncelet {

   private final BlockSize blockSizeIn = new BlockSize();
   private final HilbertBase hilbert = new HilbertBase();
   private final BlockSize blockSizeOut1 = new BlockSize();
   private final BlockSize blockSizeOut2 = new BlockSize();

   public Hilbert() {
      super("audio.effect.fourier.filter.hilbert", "Hilbert Transform using FIR filter");

      // The two output resizers take the names and descriptions of HilbertBase's outputs, so the
      // macro's outputs are labeled like the internal ones.
      blockSizeOut1.setOutNameAndDescription(hilbert.outAudio1.getName(), hilbert.outAudio1.getDescription());
      blockSizeOut2.setOutNameAndDescription(hilbert.outAudio2.getName(), hilbert.outAudio2.getDescription());
      super.setSkillType(SkillType.EXPERT);
   }

   @Override
   public void createInternalConnections(Connector connector) {
      connector.connect(blockSizeIn.outAudio, hilbert.inAudio);
      connector.connect(hilbert.outAudio1, blockSizeOut1.inAudio);
      connector.connect(hilbert.outAudio2, blockSizeOut2.inAudio);
      // The internal stage always sees 2048-frame blocks, whatever the configured size. Only the
      // outputs return to the configured block size.
      blockSizeIn.inBlockSize.write(PowerOf2.p2048);
      blockSizeOut1.inBlockSize.write(AudioConfig.getBlockSize());
      blockSizeOut2.inBlockSize.write(AudioConfig.getBlockSize());
   }

   @Override
   protected InputPort<?>[] getMacroInputPorts() {
      return new InputPort<?>[] {
            blockSizeIn.inAudio,
      };
   }

   @Override
   protected OutputPort<?>[] getMacroOutputPorts() {
      // The 0° output is listed first, then the 90° output.
      return new OutputPort<?>[] {
            blockSizeOut1.outAudio,
            blockSizeOut2.outAudio,
      };
   }

   @Override
   public BounceletBase[] getParts() {
      // All four parts are listed, including both output resizers.
      return new BounceletBase[] {
            blockSizeIn,
            hilbert,
            blockSizeOut1,
            blockSizeOut2,
      };
   }

}
