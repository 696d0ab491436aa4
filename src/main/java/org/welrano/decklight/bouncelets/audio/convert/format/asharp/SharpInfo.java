/*
 * Builds the layer and knife settings for a multi-resolution transform in which every layer shares
 * one blockSize and shiftSize. The first constructor derives everything from a top resolution, a
 * decimation factor per layer, a plateau and an overlap; it supports 1 to 3 layers, with one knife
 * fewer than layers. The other constructor takes prebuilt arrays and only checks that their sizes
 * and STFT parameters agree. main prints the settings of every HqxMode.
 */
package org.welrano.decklight.bouncelets.audio.convert.format.asharp;

public class SharpInfo {
	
	public final int nbLayers;
	
	public final KnifeInfo[] knifeInfo;
	
	public final LayerInfo[] layerInfo;
	
	// Shared STFT parameters
	public final int blockSize;
	
	public final int shiftSize;
	
	
	public SharpInfo(float maxRes, int nbRes, float décimation, float plateauRes, float overlap) {
		this(maxRes, nbRes, décimation, plateauRes, overlap, true);
	}
		
	public SharpInfo(float maxRes, int nbRes, float décimation, float plateauRes, float overlap, boolean correctEnergy) {
		if (nbRes < 1) {
			throw new IllegalArgumentException();
		}
		if (nbRes > 3) {
			throw new UnsupportedOperationException("nbLayer > 3 unimplemented");
		}
		this.nbLayers = nbRes;
		// For a single layer this array is empty, and the knife constructors below are skipped.
		knifeInfo = new KnifeInfo[nbRes-1];
		if (nbRes >= 2) {
			knifeInfo[0] = new KnifeInfo(128, 32, 24, 20, 10, 3, 5.0, 0, 1, false);
		}
		if (nbRes >= 3) {
			knifeInfo[1] = new KnifeInfo(512, 128, 24, 20, 10, 3, 5.0, 0, 3, false);
		}
		// Bouncelets must have homogeneous stft parameters
		
		blockSize = getFftSize(maxRes);
		
		// Get geometric minimum
		float geoMin = maxRes;
		// The loop divides nbRes-1 times; for example, maxRes 4096 with décimation 4 and 3 layers
		// gives 4096/16 = 256.
		for (int i=1; i<nbRes; i++) {
			geoMin /= décimation;
		}
		
		// The shift comes from the coarsest layer, so every layer uses a hop that fits the lowest
		// resolution.
		shiftSize = getShiftSize(geoMin, overlap);
		
		
		float curRes = maxRes;
		layerInfo = new LayerInfo[nbRes];
		// Filling runs from the last index downward, so the last layer gets maxRes and each
		// earlier layer is décimation times coarser. Each curRes must stay within (1, blockSize]
		// or LayerInfo throws.
		for (int i=nbRes-1; i>=0; i--) {
			float ashrink = blockSize / curRes;
			float sshrink = ashrink;
			// Above the plateau, only the synthesis shrink is capped. For example, blockSize 4096,
			// curRes 4096 and plateauRes 1024 give ashrink 1 and sshrink 4.
			if (curRes > plateauRes) {
				sshrink = blockSize / plateauRes;
			}
			layerInfo[i] = new LayerInfo(blockSize, shiftSize, ashrink, sshrink, correctEnergy);
			curRes /= décimation;
		}
	}
	
	/**
	 * Starts at 2 and doubles, so maxRes 3000 yields 4096 and any maxRes up to 2 yields 2.
	 */
	private static int getFftSize(float maxRes) {
		int fftSize = 2;
		while (fftSize < maxRes) {
			fftSize *= 2;
		}
		return fftSize;
	}
	
	/**
	 * Gets the largest power of 2 not greater than the specified resolution
	 * divided by the overlap, and at least 1.
	 */
	public static int getShiftSize(float minRes, float overlap) {
		// For example, minRes 1000 and overlap 4 give a limit of 250; doubling reaches 256, which
		// exceeds it, and the method returns 128. If the limit is below 2, it returns 1.
		int nbOverlap = 2;
		while (nbOverlap <= minRes / overlap) {
			nbOverlap *= 2;
		}
		return nbOverlap / 2;
	}
	
	/**
	 * Rejects an empty list and any layer whose block or shift size differs from the first one.
	 */
	private static void checkValidity(LayerInfo... various) {
		if (various.length <= 0) {
			throw new IllegalArgumentException();
		}
		int firstBlockSize = various[0].blockSize;
		int firstShiftSize = various[0].shiftSize;
		for (int i=1; i<various.length; i++) {
			if (various[i].blockSize != firstBlockSize ||
				various[i].shiftSize != firstShiftSize) {
				throw new IllegalArgumentException();
			}
		}
	}
	
	/**
	 * The given arrays are stored as references, so later changes to them show through this
	 * object.
	 */
	public SharpInfo(KnifeInfo[] knives, LayerInfo[] layers) {
		if (knives.length + 1 != layers.length) {
			throw new IllegalArgumentException("Sizes do not match");
		}
		nbLayers = layers.length;
		this.knifeInfo = knives;
		this.layerInfo = layers;
		checkValidity(layers);
		this.blockSize = layers[0].blockSize;
		this.shiftSize = layers[0].shiftSize;
	}
	
	@Override
	public String toString() {
		StringBuilder out = new StringBuilder();
		out.append("{");
		for (int i=0; i<nbLayers; i++) {
			if (i > 0) {
				out.append(" : ");
			}
			out.append(layerInfo[i].toString());
			
			// Prints each layer followed by the knife at the same index, so knives appear between
			// consecutive layers.
			if (i < knifeInfo.length) {
				
				out.append(" : ");
				out.append(knifeInfo[i].toString());
				
			}
		}
		out.append("}");
		return out.toString();
	}
	
	public static void main(String[] hop) {
		for (HqxMode m : HqxMode.values())  {
			System.out.println(m.name());
			System.out.println(" " + m.getInfo());
		}
	}

}
