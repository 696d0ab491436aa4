/*
 * Reassembles a continuous signal from overlapping windowed blocks. Each cycle, the incoming block
 * is weighted by a post window and an energy correction, added into a circular merge buffer, and
 * one hop of merged samples is scaled by an inverse window and emitted. Setup sizes the output to
 * one hop and reallocates the merge buffer on shape changes or after reset. It also rebuilds the
 * post and inverse windows when the post-window type, shape or incoming window changes. cycleIndex
 * steps through the inverse windows alongside the input's window cycle.
 */
package org.welrano.decklight.bouncelets.audio.convert.format.advanced;

import org.welrano.common.dsp.Windows;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.GraphErrorType;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.base.WindowFactory;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.bouncelets.audio.base.WindowType;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.InWindowType;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.utils.Log;
import org.welrano.utils.Severity;

public class MergeWindows extends Bouncelet
{
    public InAudio inAudio = new InAudio("in", "Input Audio Wave");
    public InWindowType inPostWindow = new InWindowType("postWindow", //
            "Post-processing correction window", WindowType.Hann);
    public OutAudio outAudio = new OutAudio("out", "Output Audio Wave");

    /**
     * mergeBuffer holds windowSize samples per channel, addressed circularly through windowMask,
     * which only wraps correctly when windowSize is a power of two.
     */
    private float[][] mergeBuffer;
    private int mergeOffset;
    private int windowSize, windowMask;
    private float[] postWindow;
    /**
     * energies has one entry per step of the input's window cycle and is null for a single-window
     * cycle; inverseWindows holds one hop-length window per step.
     */
    private float[] energies;
    private float[][] inverseWindows;
    private int cycleIndex;

    private WindowInfo noWindowing;
    private int outputSize;
    /**
     * isInvalid limits the inverse-window warning to one log until reallocation or reset; isDirty
     * forces full reallocation on the next setup.
     */
    private boolean isInvalid = false;
    private boolean isDirty;

    public MergeWindows()
    {
        super("audio.convert.format.advanced.mergewindows", "Merge overlapping windows");
        super.setSkillType(SkillType.EXPERT);
        inPostWindow.setSkillType(SkillType.EXPERT);
    }

    @Override
    protected void reset()
    {
        super.reset();

        cycleIndex = 0;
        isInvalid = false;
        // Marking dirty makes the next setup rebuild buffers, windows and cycle alignment from
        // scratch.
        isDirty = true;
    }

    @Override
    public void cycle()
    {
        setup();
        process();
    }

    private void setup()
    {
        WaveData inWave = inAudio.read();

        // The output hop is the block length divided by overlapping, so 2048 frames with factor 4
        // give 512.
        int shift = inWave.nbFrames / inWave.windowing.getOverlapping().intValue();
        outputSize = shift;

        boolean changes = outAudio.prepare(inWave.nbChannels, shift, noWindowing);

        WaveData outWave = outAudio.get();

        if (changes || isDirty) {
            mergeBuffer = new float[outWave.nbChannels][inWave.nbFrames];
            mergeOffset = 0;
            windowSize = inWave.nbFrames;
            windowMask = windowSize - 1;
            assert (windowSize & windowMask) == 0 : "windowSize must be a power of two";

            float[] window = WindowFactory.getWindow(WindowType.Rectangular, shift);
            noWindowing = new WindowInfo(window, PowerOf2.p1);

            isInvalid = false;
        }

        // The post window must exist before the inverse windows, because they are built from it.
        if (inPostWindow.isModified() || changes || isDirty) {
            postWindow = WindowFactory.getWindow(inPostWindow.read(), windowSize);
            assert postWindow.length == windowSize;

            rebuildInverseWindows(inWave);
        }
        else if (inWave.windowing.isWindowModified()) {
            rebuildInverseWindows(inWave);
        }

        // A new incoming window or a reset realigns the inverse-window cycle to its first step.
        if (inWave.windowing.isWindowModified() || isDirty) {
            cycleIndex = 0;
        }

        isDirty = false;
        outWave.windowing = noWindowing;
    }

    private void process()
    {
        WaveData inWave = inAudio.read();

        int shift = inWave.nbFrames / inWave.windowing.getOverlapping().intValue();
        int overlapping = inWave.nbFrames - shift;
        WaveData outWave = outAudio.get();

        float correction = 1f;
        // For multi-window cycles, the gain is the standard energy for the post-window length
        // divided by the current step's energy; otherwise it stays at 1.
        if (energies != null) {
            correction = Windows.getStdEnergy(postWindow.length) / energies[cycleIndex];
        }

        for (int chan = 0; chan < inWave.nbChannels; chan++) {
            float[] in = inWave.data[chan];
            float[] buffer = mergeBuffer[chan];

            // The first overlapping samples are added onto what earlier blocks left in the ring.
            for (int i = 0; i < overlapping; i++) {
                buffer[(i + mergeOffset) & windowMask] += in[i] * correction * postWindow[i];
            }
        }

        mergeOffset = (mergeOffset + overlapping) & windowMask;

        // The last shift samples are written rather than added, into the region emitted by the
        // previous cycle, so emitted data does not accumulate.
        for (int chan = 0; chan < inWave.nbChannels; chan++) {
            float[] in = inWave.data[chan];
            float[] buffer = mergeBuffer[chan];
            int j = overlapping;

            for (int i = 0; i < shift; i++) {
                buffer[(i + mergeOffset) & windowMask] = in[j] * correction * postWindow[j];
                j += 1;
            }
        }

        assert shift + overlapping == postWindow.length;

        // Tracing 2048 frames with hop 512: the first cycle emits ring positions 0–511 and the
        // next emits 512–1023.
        mergeOffset = (mergeOffset + shift) & windowMask;

        float[] invWindow = inverseWindows[cycleIndex];

        assert outWave.nbFrames == shift;

        for (int chan = 0; chan < inWave.nbChannels; chan++) {
            float[] buffer = mergeBuffer[chan];
            float[] out = outWave.data[chan];

            for (int i = 0; i < shift; i++) {
                out[i] = buffer[(i + mergeOffset) & windowMask] * invWindow[i];
            }
        }

        // After the read, the offset sits at the oldest sample not yet emitted, which is where the
        // next block's addition starts.
        mergeOffset = (mergeOffset + shift) & windowMask;

        cycleIndex = (cycleIndex + 1) % inverseWindows.length;
    }

    private void rebuildInverseWindows(WaveData inWave)
    {
        Log.debug("MergeWindows {0}: rebuilding inverse window", this);

        // One inverse window is built per step of the input's window cycle.
        inverseWindows = new float[inWave.windowing.cycleLength()][];

        if (inverseWindows.length > 1) {
            energies = new float[inverseWindows.length];

            float[][] preWindows = inWave.windowing.getWindowCycle();
            for (int i = 0; i < inverseWindows.length; i++) {
                energies[i] = Windows.getPostEnergy(preWindows[i], postWindow);
            }
        }
        else {
            energies = null;
        }

        for (int i = 0; i < inverseWindows.length; i++) {
            inverseWindows[i] = buildInverseWindow(inWave, i, postWindow, outputSize);
        }
    }

    private float[] buildInverseWindow(WaveData inWave, int cycleIndex, //
            float[] postWindow, int outputSize)
    {
        int windowSize = postWindow.length;
        float[] result = new float[outputSize];
        boolean success = false;

        // The per-step variant is used only when both a window cycle and energies exist; otherwise
        // the single input window is inverted.
        if (inWave.windowing.getWindowCycle() != null && energies != null) {
            success = Windows.fillInverseWindow(inWave.windowing.getWindowCycle(), cycleIndex, // 
                    energies, postWindow, result, windowSize, outputSize);
        }
        else {
            success = Windows.fillInverseWindow(inWave.windowing.getWindow(), //
                    postWindow, result, windowSize, outputSize);
        }

        if (!success && !isInvalid) {
            super.log(GraphErrorType.IllegalArgument, Severity.Warning, //
                    "Failed to create inverse window");
            isInvalid = true;
        }

        return result;
    }
}
