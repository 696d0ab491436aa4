package org.welrano.decklight.bouncelets.audio.base;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.ports.InPowerOf2;
import org.welrano.decklight.ports.InInt;

/**
 * The global audio configuration (sample rate, block size, device buffers), and the bouncelet
 * "audio.config" whose inputs set it. The configuration is global, so the last setting holds for
 * every graph.
 */
public class AudioConfig extends Bouncelet {

	/**
	 * Nyquist frequency of 44.1 kHz, the upper bound of frequency parameters.
	 */
	public static final double MAX_FREQUENCY = 22050.0;

	private static volatile int sampleRate = 44100;
	private static volatile PowerOf2 blockSize = PowerOf2.p1024;
	private static volatile int buffers = 3;

	/**
	 * A written or committed value sets the global block size at once, so it holds from the step
	 * in which the commit is applied.
	 */
	public InPowerOf2 inBlockSize = new InPowerOf2(true, "blockSize", "Audio block size [frames]", blockSize, PowerOf2.p16, PowerOf2.p16384) {
		@Override
		public void write(PowerOf2 value) {
			super.write(value);
			setBlockSize(value);
		}
	};

	public InInt inBuffers = new InInt(true, "buffers", "Number of audio device buffers", buffers, 2, 16) {
		@Override
		public void write(Integer value) {
			super.write(value);
			setBuffers(value);
		}
	};

	public AudioConfig() {
		super("audio.config", "Audio configuration");
	}

	/**
	 * Nothing to do: the inputs apply their values when written.
	 */
	@Override
	public void cycle() {
	}

	public static int getSampleRate() {
		return sampleRate;
	}

	public static void setSampleRate(SampleRate rate) {
		sampleRate = rate.value();
	}

	public static PowerOf2 getBlockSize() {
		return blockSize;
	}

	public static void setBlockSize(PowerOf2 size) {
		blockSize = size;
	}

	/**
	 * Frames per block.
	 */
	public static int blockSize() {
		return blockSize.intValue();
	}

	public static int getBuffers() {
		return buffers;
	}

	public static void setBuffers(int count) {
		buffers = count;
	}
}
