/*
 * Wraps CurvedDelayBase between two block-size converters so that it always receives 512-sample
 * blocks, then restores the configured block size on output. The macro exposes the inner audio
 * input, delay and band-count ports as its own, and its single output is the second converter's.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.time;

import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.convert.format.BlockSize;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.macro.Connector;
import org.welrano.decklight.macro.MacroBouncelet;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

public class CurvedDelay extends MacroBouncelet {

    private final BlockSize blockSizeIn = new BlockSize();

    private final CurvedDelayBase curvedDelay = new CurvedDelayBase();

    private final BlockSize blockSizeOut = new BlockSize();

    public CurvedDelay() {
        super("audio.effect.fourier.time.curved-delay", "Delay proportional to frequency");
        super.setSkillType(SkillType.SIMPLIFIED);
    }

    /**
     * Chains input converter, delay and output converter. The first converter is fixed at
     * SHIFT_SIZE, which equals the half-window block the delay engine produces per call.
     */
    @Override
    public void createInternalConnections(Connector connector) {
        connector.connect(blockSizeIn.outAudio, curvedDelay.inAudio);
        connector.connect(curvedDelay.outAudio, blockSizeOut.inAudio);
        blockSizeIn.inBlockSize.write(CurvedDelayBase.SHIFT_SIZE);
        blockSizeOut.inBlockSize.write(AudioConfig.getBlockSize());
    }

    @Override
    protected InputPort<?>[] getMacroInputPorts() {
        // shortcuts:
        return new InputPort<?>[] { blockSizeIn.inAudio, curvedDelay.inDelay, curvedDelay.inNumBands };
    }

    @Override
    protected OutputPort<?>[] getMacroOutputPorts() {
        // shortcuts:
        return new OutputPort<?>[] { blockSizeOut.outAudio };
    }

    /**
     * Lists the three inner bouncelets in signal order.
     */
    @Override
    public BounceletBase[] getParts() {
        return new BounceletBase[] { blockSizeIn, curvedDelay, blockSizeOut };
    }

}
