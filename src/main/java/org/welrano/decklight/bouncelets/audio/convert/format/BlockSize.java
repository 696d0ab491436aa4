package org.welrano.decklight.bouncelets.audio.convert.format;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.FlowEngine;
import org.welrano.decklight.bouncelets.audio.FloatQueue;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.InPowerOf2;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;

/**
 * Re-blocks a wave: each cycle emits one block of blockSize frames, pulling input blocks of any
 * size only while too few samples are queued. Samples and channels pass unchanged and stay
 * aligned, so no latency is added. Until blockSize is set, the configured audio block size is used.
 */
public class BlockSize extends Bouncelet {

	public InAudio inAudio = new InAudio("in", "Input audio wave");
	public InPowerOf2 inBlockSize = new InPowerOf2(true, "blockSize", "Output block size [frames]", null);
	public OutAudio outAudio = new OutAudio("out", "Re-blocked audio wave");

	private FloatQueue[] queues;
	private int queued;
	private WindowInfo windowing;

	public BlockSize() {
		this("audio.convert.format.blocksize", "Change the audio block size");
	}

	protected BlockSize(String name, String description) {
		super(name, description);
	}

	/**
	 * Replaces the output port by one with this name and description, so that the outputs of
	 * several converters in one macro are told apart. Call it before the ports are used.
	 */
	public void setOutNameAndDescription(String name, String description) {
		outAudio = new OutAudio(name, description);
	}

	@Override
	protected void reset() {
		super.reset();
		queues = null;
		queued = 0;
	}

	private int targetSize() {
		PowerOf2 size = inBlockSize.read();
		return size == null ? AudioConfig.blockSize() : size.intValue();
	}

	/**
	 * Takes input blocks, one per request, until a whole output block is queued or the source has
	 * nothing new.
	 */
	@Override
	public void fullCycle(FlowEngine engine) {
		engine.requestData(inBlockSize);
		int size = targetSize();
		while (queues == null || queued < size) {
			inAudio.setModified(false);
			engine.requestData(inAudio);
			WaveData in = inAudio.peek();
			if (!inAudio.isModified() || in == null)
				break;
			if (queues == null || queues.length != in.nbChannels) {
				queues = new FloatQueue[in.nbChannels];
				for (int c = 0; c < in.nbChannels; c++)
					queues[c] = new FloatQueue(0, 2 * Math.max(size, in.nbFrames));
				queued = 0;
			}
			for (int c = 0; c < in.nbChannels; c++)
				queues[c].pushArray(in.data[c]);
			queued += in.nbFrames;
		}
		cycle();
	}

	/**
	 * Emits one block when enough samples are queued; otherwise the output carries nothing new.
	 */
	@Override
	public void cycle() {
		int size = targetSize();
		if (queues == null || queued < size)
			return;
		boolean changes = outAudio.prepare(queues.length, size, null);
		WaveData out = outAudio.get();
		if (changes || windowing == null || windowing.getWindow().length != size)
			windowing = WindowInfo.noWindow(size);
		else
			windowing.setWindowModified(false);
		out.windowing = windowing;
		for (int c = 0; c < queues.length; c++)
			queues[c].popArray(out.data[c]);
		queued -= size;
	}
}
