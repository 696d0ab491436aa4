package org.welrano.decklight.bouncelets.audio.base;

/**
 * One block of audio: nbChannels rows of nbFrames samples, plus the window it was cut with.
 */
public class WaveData {

	public int nbChannels;
	public int nbFrames;
	public float[][] data;
	public WindowInfo windowing;

	/**
	 * A blank (silent) wave of the given format, unwindowed.
	 */
	public WaveData(int nbChannels, int nbFrames) {
		this.nbChannels = nbChannels;
		this.nbFrames = nbFrames;
		this.data = new float[nbChannels][nbFrames];
		this.windowing = WindowInfo.noWindow(nbFrames);
	}

	/**
	 * Bins of the real transform of this block padded by zeroPadding, e.g. 1024 frames padded by 8
	 * give 4097.
	 */
	public int getNbBins(PowerOf2 zeroPadding) {
		return nbFrames * zeroPadding.intValue() / 2 + 1;
	}

	/**
	 * Duration of the block in seconds.
	 */
	public double getRealDuration() {
		return (double) nbFrames / AudioConfig.getSampleRate();
	}
}
