package org.welrano.decklight.audio.device;

import java.util.Arrays;

/**
 * The process-wide audio device. A graph's AudioIn and AudioOut register what they need
 * (requestRecord, requestPlay); the first recordBuffer or playBuffer after a change sets the device
 * up once for both directions, then every call goes straight to the device. In auto-fallback mode a
 * setup that fails is retried once with the device's preferred frame size and number of buffers.
 */
public final class AudioIO {

	private static AudioIO instance;

	private final AudioDevice device = new RtAudioDevice();
	private boolean autoFallback;
	// {device number, channel count} per direction; a count of 0 means the direction is not used
	private final int[] record = new int[2];
	private final int[] play = new int[2];
	private int rate;
	private int nbFrames;
	private int nbBuffers;
	// Parameters of the last setup attempt, and its failure (null if it succeeded)
	private int[] setupParams;
	private AudioException setupError;

	private AudioIO() {
	}

	public static synchronized AudioIO instance() {
		if (instance == null) {
			instance = new AudioIO();
		}
		return instance;
	}

	public synchronized void setAutoFallbackMode(boolean autoFallback) {
		this.autoFallback = autoFallback;
	}

	public int preferredFrameSize() {
		return device.preferredFrameSize();
	}

	public int preferredNumberOfBuffers() {
		return device.preferredNumberOfBuffers();
	}

	// Rate, frame size and buffers are shared by both directions; the last request sets them.

	public synchronized void requestRecord(int deviceNum, int nbChans, int rate, int nbFrames, int nbBuffers) {
		request(record, deviceNum, nbChans, rate, nbFrames, nbBuffers);
	}

	public synchronized void requestPlay(int deviceNum, int nbChans, int rate, int nbFrames, int nbBuffers) {
		request(play, deviceNum, nbChans, rate, nbFrames, nbBuffers);
	}

	public synchronized void releaseRecord() {
		release(record);
	}

	public synchronized void releasePlay() {
		release(play);
	}

	/** Blocks until count interleaved samples (frames x record channels) are recorded. */
	public void recordBuffer(float[] samples, int offset, int count) throws AudioException {
		setupIfChanged();
		device.recordBuffer(samples, offset, count);
	}

	/** Blocks until the device has room for count interleaved samples (frames x play channels). */
	public void playBuffer(float[] samples, int offset, int count) throws AudioException {
		setupIfChanged();
		device.playBuffer(samples, offset, count);
	}

	private void request(int[] need, int deviceNum, int nbChans, int rate, int nbFrames, int nbBuffers) {
		need[0] = deviceNum;
		need[1] = nbChans;
		this.rate = rate;
		this.nbFrames = nbFrames;
		this.nbBuffers = nbBuffers;
	}

	private void release(int[] need) {
		need[1] = 0;
		// A failed setup is tried again after a release, so rebuilding the graph retries the device.
		if (setupError != null) {
			setupParams = null;
		}
	}

	private synchronized void setupIfChanged() throws AudioException {
		int[] params = { record[0], record[1], play[0], play[1], rate, nbFrames, nbBuffers };
		if (!Arrays.equals(params, setupParams)) {
			setupParams = params;
			setupError = null;
			try {
				setup(nbFrames, nbBuffers);
			} catch (AudioException ex) {
				setupError = ex;
				if (autoFallback) {
					try {
						setup(device.preferredFrameSize(), device.preferredNumberOfBuffers());
						setupError = null;
					} catch (AudioException ignored) {
						// The first failure is the one reported.
					}
				}
			}
		}
		if (setupError != null) {
			throw setupError;
		}
	}

	private void setup(int frames, int buffers) throws AudioException {
		try {
			device.setup(record[0], record[1], play[0], play[1], rate, frames, buffers);
		} catch (UnsatisfiedLinkError ex) {
			throw new AudioException("Audio library not available", ex);
		}
	}
}
