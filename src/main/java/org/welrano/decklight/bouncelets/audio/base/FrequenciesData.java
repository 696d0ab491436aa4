package org.welrano.decklight.bouncelets.audio.base;

/**
 * Per-bin magnitudes of a spectrum block: nbChannels rows of nbBins values (DC to Nyquist).
 */
public class FrequenciesData {

	public int nbChannels;
	public int nbBins;
	public float[][] data;

	public FrequenciesData(int nbChannels, int nbBins) {
		this.nbChannels = nbChannels;
		this.nbBins = nbBins;
		this.data = new float[nbChannels][nbBins];
	}

	/**
	 * Length of the time block these bins come from, e.g. 513 bins give 1024 frames.
	 */
	public int getNbFrames() {
		return (nbBins - 1) * 2;
	}
}
