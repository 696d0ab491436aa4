/*
 * Packages the three-way audio split as one macro. Incoming audio passes through a block-size
 * stage set to 128 frames and then into ForkerBase. Each of ForkerBase's three outputs then passes
 * through its own block-size stage set to the configured audio block size. The macro exposes the
 * input audio plus the sixteen ForkerBase tuning ports, and publishes the three re-blocked outputs
 * as short, middle and long.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.time;

import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.convert.format.BlockSize;
import org.welrano.decklight.macro.Connector;
import org.welrano.decklight.macro.MacroBouncelet;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

public class Forker extends MacroBouncelet {
    private final BlockSize blockSizeIn = new BlockSize();
    private final ForkerBase forker = new ForkerBase();
    private final BlockSize blockSizeOut0 = new BlockSize();
    private final BlockSize blockSizeOut1 = new BlockSize();
    private final BlockSize blockSizeOut2 = new BlockSize();

    public Forker() {
        super("audio.effect.fourier.time.forker", "Ze super fork");
        // The output stages take their names from the ForkerBase outputs wired to them below: out0
        // goes to short, out1 to middle and out2 to long.
        blockSizeOut0.setOutNameAndDescription("short", "Short sounds");
        blockSizeOut1.setOutNameAndDescription("middle", "Middle-length sounds");
        blockSizeOut2.setOutNameAndDescription("long", "Long sounds");
    }

    @Override
    public void createInternalConnections(Connector connector) {
        connector.connect(blockSizeIn.outAudio, forker.inAudio);
        connector.connect(forker.outAudio0, blockSizeOut0.inAudio);
        connector.connect(forker.outAudio1, blockSizeOut1.inAudio);
        connector.connect(forker.outAudio2, blockSizeOut2.inAudio);

        // Block sizes are written once, while wiring. The engine side is held at 128 frames, and
        // the outputs return to whatever AudioConfig.getBlockSize() reports at that moment.
        blockSizeIn.inBlockSize.write(PowerOf2.p128);
        blockSizeOut0.inBlockSize.write(AudioConfig.getBlockSize());
        blockSizeOut1.inBlockSize.write(AudioConfig.getBlockSize());
        blockSizeOut2.inBlockSize.write(AudioConfig.getBlockSize());
    }

    @Override
    protected InputPort<?>[] getMacroInputPorts() {
        // Audio comes first, then the two parameter groups in the same order as
        // ForkerBase.inParams, so each group 1 port and its group 2 counterpart sit at matching
        // positions.
        return new InputPort[] {
            blockSizeIn.inAudio,
            
            forker.inMinLength1,
            forker.inAvgLength1,
            forker.inMinSpan1,
            forker.inSpread1,
            forker.inSensivity1,
            forker.inTime1,
            forker.inSpeed1,
            forker.inHard1,
            
            forker.inMinLength2,
            forker.inAvgLength2,
            forker.inMinSpan2,
            forker.inSpread2,
            forker.inSensivity2,
            forker.inTime2,
            forker.inSpeed2,
            forker.inHard2,
        };
    }

    @Override
    protected OutputPort<?>[] getMacroOutputPorts() {
        // The order matches the short, middle and long names set in the constructor.
        return new OutputPort[] { blockSizeOut0.outAudio, blockSizeOut1.outAudio, blockSizeOut2.outAudio };
    }

    @Override
    public BounceletBase[] getParts() {
        return new BounceletBase[] { blockSizeIn, forker, blockSizeOut0, blockSizeOut1, blockSizeOut2 };
    }
}
