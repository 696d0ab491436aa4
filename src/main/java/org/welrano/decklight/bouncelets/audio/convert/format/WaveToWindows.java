/*
 * Splits a wave into overlapping windows using five parts. Two power-of-two holders give the
 * window size and the overlap, and PowerOf2Div divides them into the hop. A BlockSize part
 * re-blocks the incoming audio to that hop, and SplitWindows builds one full-size window from each
 * hop-sized block. The window size feeds both the division and SplitWindows, which keeps the two
 * in step. With the defaults, 2048 / 4 gives hops of 512 frames, each yielding a 2048-frame
 * window.
 */
package org.welrano.decklight.bouncelets.audio.convert.format;

import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.convert.format.advanced.SplitWindows;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.InPowerOf2;
import org.welrano.decklight.bouncelets.audio.ports.InWindowType;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bouncelets.signal.PowerOf2Div;
import org.welrano.decklight.bouncelets.signal.values.PowerOfTwo;
import org.welrano.decklight.macro.Connector;
import org.welrano.decklight.macro.MacroBouncelet;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

/**
 * Cuts a wave into overlapping windowed blocks: the input is re-blocked to the hop (window size /
 * overlap), then SplitWindows emits one window per hop.
 */
public class WaveToWindows extends MacroBouncelet {

	/**
	 * Published under the name blockSize although it sets the window length; the default is 2048
	 * frames.
	 */
	private final PowerOfTwo windowSize = new PowerOfTwo("blockSize", "Window size", PowerOf2.p2048);
	private final PowerOfTwo overlap = new PowerOfTwo("overlap", "Overlapping factor", PowerOf2.p4);
	private final PowerOf2Div hop = new PowerOf2Div();
	private final BlockSize hopBlocks = new BlockSize();
	private final SplitWindows split = new SplitWindows();

	private final BounceletBase[] parts = { windowSize, overlap, hop, hopBlocks, split };

	public WaveToWindows() {
		super("audio.convert.format.wave2windows", "Split a wave into overlapping windows");
	}

	@Override
	public void createInternalConnections(Connector connector) {
		connector.connect(windowSize.outData, hop.inValue1);
		connector.connect(overlap.outData, hop.inValue2);
		// The hop, not the window size, sets the block length fed to SplitWindows, so each
		// incoming block advances the signal by one hop.
		connector.connect(hop.outResult, hopBlocks.inBlockSize);
		connector.connect(windowSize.outData, split.inWindowSize);
		connector.connect(hopBlocks.outAudio, split.inAudio);
	}

	public InAudio inAudio() {
		return hopBlocks.inAudio;
	}

	public OutAudio outAudio() {
		return split.outAudio;
	}

	public InPowerOf2 inWindowSize() {
		return windowSize.inData;
	}

	public InPowerOf2 inOverlap() {
		return overlap.inData;
	}

	public InWindowType inWindowType() {
		return split.inWindowType;
	}

	@Override
	protected InputPort<?>[] getMacroInputPorts() {
		return new InputPort<?>[] { hopBlocks.inAudio, windowSize.inData, overlap.inData, split.inWindowType };
	}

	@Override
	protected OutputPort<?>[] getMacroOutputPorts() {
		return new OutputPort<?>[] { split.outAudio };
	}

	@Override
	public BounceletBase[] getParts() {
		// Returns the array as is, not through getDeepParts as the outer macros do.
		return parts;
	}
}
