/*
 * Turns a stream of short audio blocks into overlapping windows. Each cycle appends every
 * channel's incoming frames to a per-channel circular buffer of windowSize samples. It then emits
 * the whole buffer, oldest sample first, multiplied by the chosen window. setup must run before
 * process in each cycle, since it fixes windowSize, the overlap factor and the buffers that
 * process uses.
 */
package org.welrano.decklight.bouncelets.audio.convert.format.advanced;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.base.WindowFactory;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.bouncelets.audio.base.WindowType;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.InPowerOf2;
import org.welrano.decklight.bouncelets.audio.ports.InWindowType;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.SkillType;

/**
 * Splits an audio wave into multiple overlapping windows.
 * 
 */

public class SplitWindows extends Bouncelet {
    /******************************************************************************
     * Inputs
     ******************************************************************************/
    public InAudio      inAudio      = new InAudio("in", "Input Audio Wave");
    /**
     * Defaults to 2048; setup raises the window to the input block length when the block is
     * longer, so the overlap factor never falls below one.
     */
    public InPowerOf2   inWindowSize = new InPowerOf2(true,                            //
                                                      "blockSize", "Window size", PowerOf2.p2048);
    public InWindowType inWindowType = new InWindowType("window", "Window type", WindowType.Hann);

    /******************************************************************************
     * Outputs
     ******************************************************************************/
    public OutAudio outAudio = new OutAudio("out", "Output Audio Wave");

    /******************************************************************************
     * Process data
     ******************************************************************************/
    private float[][] circularBuffer;
    /**
     * Write position in the ring; after each write it points at the oldest sample, which becomes
     * the first output sample.
     */
    private int       circularOffset;
    private WindowInfo       windowing;
    private transient PowerOf2 overlapping;
    private transient int      windowSize;
    /**
     * Set by reset so the next setup rebuilds the buffer and window even when nothing else
     * changed.
     */
    private transient boolean isDirty;

    /******************************************************************************
     * Bouncelet members
     ******************************************************************************/
    public SplitWindows() {
        super("audio.convert.format.advanced.splitwindows", "Split into overlapping windows");
        super.setSkillType(SkillType.EXPERT);
    }

    public SplitWindows(PowerOf2 windowSize) {
        this();
        inWindowSize = new InPowerOf2(true, "blockSize", "Window size", windowSize);
        inWindowType.setSkillType(SkillType.EXPERT);
    }

    @Override
    protected void reset() {
        super.reset();
        isDirty = true;
    }

    @Override
    public void cycle() {
        setup();
        process();
    }

    private void setup() {
        WaveData srcWave = inAudio.read();
        windowSize = inWindowSize.read().intValue();

        int shift = srcWave.nbFrames;
        if (shift > windowSize) windowSize = shift;
        
        // Ratio of window to block, e.g. 2048 / 512 = 4; a changed ratio forces a new window,
        // because the overlap stored with the window differs.
        PowerOf2 overlapping = PowerOf2.fromInt(windowSize / shift);
        boolean newWindow = overlapping != this.overlapping;
        this.overlapping = overlapping;
        newWindow |= inWindowType.isModified();
        WindowType windowType = inWindowType.read();

        boolean changes = outAudio.prepare(srcWave.nbChannels, windowSize, windowing);
        // Reallocating clears the history and restarts at offset zero, so the first windows after
        // a change are partly silence.
        if (changes || isDirty || newWindow) {
            circularBuffer = new float[srcWave.nbChannels][windowSize];
            circularOffset = 0;
            float[] window = WindowFactory.getWindow(windowType, windowSize);
            windowing = new WindowInfo(window, overlapping);
            isDirty = false;
        }
        // Set on every cycle, passing on a window change reported by the source wave as well as a
        // local one.
        windowing.setWindowModified(newWindow || srcWave.windowing.isWindowModified());
    }

    private void process() {
        WaveData srcWave = inAudio.read();

        int shift = srcWave.nbFrames;
        for (int chan = 0; chan < srcWave.nbChannels; chan++) {
            float[] in  = srcWave.data[chan];
            float[] out = circularBuffer[chan];
            // The copy stays inside the buffer only while windowSize is a multiple of the block
            // length, since the offset steps by shift modulo windowSize.
            System.arraycopy(in, 0, out, circularOffset, shift);
        }
        circularOffset = (circularOffset + shift) % windowSize;
        
        WaveData outWave = outAudio.get();
        outWave.windowing = windowing;
        float[] window = windowing.getWindow();
        for (int chan = 0; chan < srcWave.nbChannels; chan++) {
            float[] in  = circularBuffer[chan];
            float[] out = outWave.data[chan];
            for (int i = 0; i < windowSize; i++) {
                // Reading from circularOffset unrolls the ring in time order: with windowSize 8,
                // shift 2 and offset 2, out[0] takes slot 2 (oldest) and out[7] takes slot 1
                // (newest).
                out[i] = in[(circularOffset + i) % windowSize] * window[i];
            }
        }
    }

    @Override
    public int getLatency() {
        // Latency is the part of the window older than the newest block: 2048 >>> log2(4) = 512,
        // so 2048 - 512 = 1536 frames.
        int shift = windowSize >>> overlapping.getLog2();
        return windowSize - shift;
    }
}
