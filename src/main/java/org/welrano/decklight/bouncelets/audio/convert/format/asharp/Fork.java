/*
 * Splits multichannel audio into nbLayers layers with a chain of nbLayers - 1 Knife stages.
 * Callers push hops of shiftSize samples, which collect in buffers of bufferSize samples. Once the
 * buffers are full, processBlock runs the chain: each stage writes its short part to one layer and
 * passes its long part on as the next stage's input. Every process call then copies one hop per
 * layer into outputs, which getOutput exposes.
 */
package org.welrano.decklight.bouncelets.audio.convert.format.asharp;

import org.welrano.decklight.bouncelets.audio.Buffer;

public class Fork {
	private final int nbChans;
	private final int nbLayers;
	private int bufferSize;
	private final int shiftSize;
	private final float[][] inBuffer;
	private final float[][] srcBuffer;
	private final float[][] mlBuffer;
	private final float[][][] outBuffers;
	private int bufferOffset;
	private final Knife[] knifes;
	private final Buffer[][] preDelay;
	private final Buffer[][] postDelay;
	private final float[][][] outputs;

	public Fork(int nbChans, SharpInfo info) {
		this(nbChans, info, false);
	}

	public Fork(int nbChans, SharpInfo info, boolean acceptMelodyLess) {
		this.nbChans = nbChans;
		this.nbLayers = info.nbLayers;
		// bufferSize becomes the largest hop among the mode and its stages, e.g. hops of 1024 and
		// 2048 give 2048.
		this.bufferSize = info.shiftSize;
		for (KnifeInfo knifeInfo : info.knifeInfo)
			if (knifeInfo.shiftSize > bufferSize)
				bufferSize = knifeInfo.shiftSize;
		this.shiftSize = info.shiftSize;

		inBuffer = new float[nbChans][bufferSize];
		srcBuffer = new float[nbChans][bufferSize];
		if (acceptMelodyLess) {
			mlBuffer = new float[nbChans][bufferSize];
		} else {
			mlBuffer = null;
		}
		knifes = new Knife[info.nbLayers - 1];
		// z clamps to zero, so modes with one or two layers get no delay lines.
		preDelay = new Buffer[z(info.nbLayers - 2)][nbChans];
		postDelay = new Buffer[z(info.nbLayers - 2)][nbChans];
		outBuffers = new float[info.nbLayers][nbChans][bufferSize];
		outputs = new float[info.nbLayers][nbChans][shiftSize];

		for (int i = 0; i < knifes.length; i++)
			knifes[i] = new Knife(nbChans, info.knifeInfo[i], i == 0
					&& acceptMelodyLess);
		// preDelay[i] spans the latency of stages 0 to i, and postDelay[i] spans that of stages i
		// + 1 to the end.
		for (int i = 0; i < preDelay.length; i++) {
			int totalLatency = 0;
			for (int j = 0; j < i + 1; j++)
				totalLatency += knifes[j].getSampleLatency();
			for (int chan = 0; chan < nbChans; chan++)
				preDelay[i][chan] = new Buffer(totalLatency);
		}
		for (int i = 0; i < postDelay.length; i++) {
			int totalLatency = 0;
			for (int j = i + 1; j < knifes.length; j++)
				totalLatency += knifes[j].getSampleLatency();
			for (int chan = 0; chan < nbChans; chan++)
				postDelay[i][chan] = new Buffer(totalLatency);
		}
	}

	private static int z(int value) {
		return value < 0 ? 0 : value;
	}

	public void process(float[][] input) {
		process(input, null);
	}

	public void process(float[][] input, float[][] melodyLess) {
		if (input.length != nbChans)
			throw new IllegalArgumentException("Illegal number of channels");
		for (int chan = 0; chan < nbChans; chan++) {
			if (input[chan].length != shiftSize)
				throw new IllegalArgumentException("Illegal block size");
			System.arraycopy(input[chan], 0, inBuffer[chan], bufferOffset,
					shiftSize);
			System.arraycopy(input[chan], 0, srcBuffer[chan], bufferOffset,
					shiftSize);
			// melodyLess must be null unless the Fork was built with acceptMelodyLess, since
			// mlBuffer exists only then.
			if (melodyLess != null) {
				System.arraycopy(melodyLess[chan], 0, mlBuffer[chan],
						bufferOffset, shiftSize);
			}
		}
		bufferOffset += shiftSize;
		// With bufferSize 2048 and shiftSize 1024, the first call only fills half and emits the
		// second half of the previous block's output; the second call runs the chain, resets the
		// offset and emits the first half.
		if (bufferOffset >= bufferSize) {
			processBlock();
			bufferOffset = 0;
		}

		for (int chan = 0; chan < nbChans; chan++) {
			for (int s = 0; s < nbLayers; s++) {
				System.arraycopy(outBuffers[s][chan], bufferOffset,
						outputs[s][chan], 0, shiftSize);
			}
		}
	}

	private void processBlock() {
		float[][] input = inBuffer;
		float[][] source = (mlBuffer == null) ? srcBuffer : mlBuffer;

		if (knifes.length > 0) {
			for (int s = 0; s < knifes.length; s++) {
				// Only the first stage can be monitored; after it the source reverts to the
				// original input, while input becomes the long part just produced.
				if (s == 0 && mlBuffer != null) {
					knifes[s].processMonitored(source, input, outBuffers[s],
							outBuffers[s + 1]);
				} else {
					knifes[s].process(source, input, outBuffers[s],
							outBuffers[s + 1]);
				}

				input = outBuffers[s + 1];

				if (s < postDelay.length) {
					for (int chan = 0; chan < nbChans; chan++) {
						postDelay[s][chan].pushArray(outBuffers[s][chan]);
					}
				}
				if (s < preDelay.length) {
					for (int chan = 0; chan < nbChans; chan++) {
						preDelay[s][chan].pushArray(srcBuffer[chan]);
					}
				}
				source = srcBuffer;
			}
		} else {
			// With a single layer, the buffered input passes through unchanged.
			for (int chan = 0; chan < nbChans; chan++) {
				System.arraycopy(input[chan], 0, outBuffers[0][chan], 0,
						input[chan].length);
			}
		}
	}

	public float[] getOutput(int layer, int chan) {
		// Returns the internal array, which the next process call overwrites.
		return outputs[layer][chan];
	}

	public int getSampleLatency() {
		int total = 0;
		for (Knife knife : knifes)
			total += knife.getSampleLatency();
		// Adds the wait for a full buffer to the stages' own latency.
		total += bufferSize - shiftSize;
		return total;
	}

	public int getNbChans() {
		return nbChans;
	}
}
