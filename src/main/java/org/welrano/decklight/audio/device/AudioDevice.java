package org.welrano.decklight.audio.device;

/**
 * A sound card seen as one duplex stream: setup opens capture and playback together, then
 * interleaved float samples are recorded and played in blocking calls that follow the device clock.
 */
public interface AudioDevice {

	void setup(int recordDeviceNum, int nbRecordChans, int playDeviceNum, int nbPlayChans, int rate, int nbFrames, int nbBuffers) throws AudioException;

	void playBuffer(float[] samples, int offset, int count) throws AudioException;

	void recordBuffer(float[] samples, int offset, int count) throws AudioException;

	boolean prefersRealTime();

	int preferredFrameSize();

	int preferredNumberOfBuffers();
}
