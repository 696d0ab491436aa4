package org.welrano.decklight.bouncelets.audio.line;

import org.welrano.decklight.bouncelets.audio.convert.format.BlockSize;

/**
 * Re-blocks a wave to the audio line block size (the configured block size, read every cycle),
 * unless blockSize is written.
 */
public class AutoBlockSize extends BlockSize {

	public AutoBlockSize() {
		super("audio.line.auto-blocksize", "Change to the audio line block size");
	}
}
