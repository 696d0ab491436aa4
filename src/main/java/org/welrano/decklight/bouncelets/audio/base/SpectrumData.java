package org.welrano.decklight.bouncelets.audio.base;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.HqxMode;

/**
 * One block of spectra: nbChannels rows of nbBins complex bins (DC to Nyquist). Layered (HQX)
 * spectra store channel audioChannel * nbLayers + layer; plain FFT spectra have one layer and no
 * hqxMode.
 */
public class SpectrumData {

	public int nbChannels;
	public int nbBins;
	public Cmplx[][] data;
	public WindowInfo windowing;
	public int nbLayers;
	public HqxMode hqxMode;

	public SpectrumData(int nbChannels, int nbBins, int nbLayers, HqxMode hqxMode) {
		this.nbChannels = nbChannels;
		this.nbBins = nbBins;
		this.nbLayers = nbLayers;
		this.hqxMode = hqxMode;
		this.data = Cmplx.newArray(nbChannels, nbBins);
	}

	/**
	 * Length of the unpadded time block, e.g. 4097 bins padded by 4 give 2048 frames.
	 */
	public int getNbFrames() {
		int pad = windowing == null ? 1 : windowing.getZeroPadding().intValue();
		return (nbBins - 1) * 2 / pad;
	}

	/**
	 * Duration of the unpadded block in seconds.
	 */
	public double getRealDuration() {
		return (double) getNbFrames() / AudioConfig.getSampleRate();
	}

	public int audioChannels() {
		return nbChannels / nbLayers;
	}

	/**
	 * Frames between two successive blocks: block length over overlapping.
	 */
	public int getShiftSize() {
		return getNbFrames() / windowing.getOverlapping().intValue();
	}

	/**
	 * target[i] = sum of bin i over all channels.
	 */
	public void fillSum(Cmplx[] target) {
		for (int i = 0; i < nbBins; i++) {
			target[i].set(data[0][i]);
			for (int c = 1; c < nbChannels; c++) {
				target[i].add(data[c][i]);
			}
		}
	}

	/**
	 * target[a][i] = sum of bin i over the layers of audio channel a.
	 */
	public void fillSumByLayer(Cmplx[][] target) {
		for (int a = 0; a < target.length; a++) {
			int first = a * nbLayers;
			for (int i = 0; i < nbBins; i++) {
				target[a][i].set(data[first][i]);
				for (int l = 1; l < nbLayers; l++) {
					target[a][i].add(data[first + l][i]);
				}
			}
		}
	}
}
