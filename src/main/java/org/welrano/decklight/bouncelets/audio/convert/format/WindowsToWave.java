/*
 * Rebuilds a continuous wave from overlapping windows. MergeWindows overlap-adds the incoming
 * windows using the post window, and BlockSize cuts the merged stream into blocks of the requested
 * size. The inputs are the windows, the output block size and the post window; the output is the
 * re-blocked audio.
 */
package org.welrano.decklight.bouncelets.audio.convert.format;

import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.bouncelets.audio.convert.format.advanced.MergeWindows;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.InPowerOf2;
import org.welrano.decklight.bouncelets.audio.ports.InWindowType;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.macro.Connector;
import org.welrano.decklight.macro.MacroBouncelet;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

/**
 * Overlap-adds windowed blocks back into a wave (MergeWindows), re-blocked to blockSize frames,
 * by default the configured audio block size.
 */
public class WindowsToWave extends MacroBouncelet {

	private final MergeWindows merge = new MergeWindows();
	private final BlockSize blocks = new BlockSize();

	private final BounceletBase[] parts = { merge, blocks };

	public WindowsToWave() {
		super("audio.convert.format.windows2wave", "Merge overlapping windows into a wave");
	}

	@Override
	public void createInternalConnections(Connector connector) {
		// The only link inside this macro. The merged stream passes through BlockSize, so the
		// output length is set by blockSize rather than by MergeWindows.
		connector.connect(merge.outAudio, blocks.inAudio);
	}

	public InAudio inAudio() {
		return merge.inAudio;
	}

	public OutAudio outAudio() {
		return blocks.outAudio;
	}

	public InPowerOf2 inBlockSize() {
		return blocks.inBlockSize;
	}

	public InWindowType inWindow() {
		// Named inWindow, but this is the post window that MergeWindows applies during
		// overlap-add.
		return merge.inPostWindow;
	}

	@Override
	protected InputPort<?>[] getMacroInputPorts() {
		return new InputPort<?>[] { merge.inAudio, blocks.inBlockSize, merge.inPostWindow };
	}

	@Override
	protected OutputPort<?>[] getMacroOutputPorts() {
		return new OutputPort<?>[] { blocks.outAudio };
	}

	@Override
	public BounceletBase[] getParts() {
		return parts;
	}
}
