/*
 * Describes one analysis/synthesis layer with an immutable block size, shift size, two shrink
 * factors and an energy-correction flag. The block and shift sizes are checked like KnifeInfo's.
 * From these, it derives a fractional analysis resolution and the power-of-two size that covers
 * it.
 */
package org.welrano.decklight.bouncelets.audio.convert.format.asharp;

public class LayerInfo {
		
	public final int blockSize;
	
	public final int shiftSize;
	
	public final float analysisShrink;
	
	public final float synthesisShrink;
	
	public final boolean enableEnergyCorrection;
	
	public LayerInfo(int blockSize, int shiftSize, float ashrink, float sshrink, boolean enableEnergy) {
		if (!isPowerOf2(blockSize) || !isPowerOf2(shiftSize) || shiftSize >= blockSize) {
			throw new IllegalArgumentException("Invalid STFT parameters");
		}
		// Both shrinks must lie in [1, blockSize), so blockSize / shrink stays above 1 and never
		// exceeds blockSize.
		if (ashrink < 1 || ashrink >= blockSize) {
			throw new IllegalArgumentException("Invalid analysis shrink");
		}
		if (sshrink < 1 || sshrink >= blockSize) {
			throw new IllegalArgumentException("Invalid synthesis shrink");
		}
		this.blockSize = blockSize;
		this.shiftSize = shiftSize;
		this.analysisShrink = ashrink;
		this.synthesisShrink = sshrink;
		this.enableEnergyCorrection = enableEnergy;
	}
	
	private static boolean isPowerOf2(int i) {
		return (i >= 2) && (i & (i-1)) == 0;
	}
	
	/**
	 * For example, blockSize 1024 with analysisShrink 3 gives a resolution of about 341.3, and
	 * doubling from 1 stops at 512.
	 */
	public int getCeilFftSize() {
		// Smallest power of 2 not below the analysis resolution
		int hr = 1;
		float resolution = getAnalysisResolution();
		while (hr < resolution) {
			hr *= 2;
		}
		return hr;
	}
	
	public float getAnalysisResolution() {
		return blockSize / analysisShrink;
	}
	
	@Override
	public String toString() {
		return "LayerInfo[" + blockSize + ":" + shiftSize + "/(" + analysisShrink + "|" + synthesisShrink + ")]";
	}
}
