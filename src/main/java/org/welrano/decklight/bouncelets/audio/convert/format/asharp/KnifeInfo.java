/*
 * Holds one validated, immutable set of integer and decibel settings together with a boolean flag.
 * The constructor rejects the whole set before assigning any field. blockSize and shiftSize must
 * be powers of two, with shift strictly smaller. The two lengths must be positive, and every other
 * number must be non-negative. toString shows only the shift and block sizes.
 */
package org.welrano.decklight.bouncelets.audio.convert.format.asharp;

public class KnifeInfo {
	
	public final int blockSize;
	
	public final int shiftSize;
	
	public final int minimizerLength;
	
	public final int averagerLength;
	
	public final int minSpan;
	
	public final int spread;
	
	public final double sensivityDb;
	
	public final int attackTime;
	
	public final double attackSpeedDb;
	
	public final boolean hard;

	public KnifeInfo(int blockSize, int shiftSize, int mini, int avg, int minSpan, int spread, double sensivityDb, int attackTime, double attackSpeedDb, boolean hard) {
		if (!isPowerOf2(blockSize) || !isPowerOf2(shiftSize) || shiftSize >= blockSize) {
			throw new IllegalArgumentException("Invalid STFT parameters");
		}
		if (mini<=0 || avg <= 0) {
			throw new IllegalArgumentException();
		}
		if (minSpan < 0 || spread < 0) {
			throw new IllegalArgumentException();
		}
		if (sensivityDb < 0) {
			throw new IllegalArgumentException();
		}
		if (attackTime < 0 || attackSpeedDb < 0) {
			throw new IllegalArgumentException();
		}
		this.blockSize = blockSize;
		this.shiftSize = shiftSize;
		this.minimizerLength = mini;
		this.averagerLength = avg;
		this.minSpan = minSpan;
		this.spread = spread;
		this.sensivityDb = sensivityDb;
		this.attackTime = attackTime;
		this.attackSpeedDb = attackSpeedDb;
		this.hard = hard;
	}
	
	/**
	 * Accepts only values of 2 or more with a single set bit, because i & (i-1) clears the lowest
	 * set bit. For example, 32 & 31 is 0 and passes, while 48 & 47 is 32 and fails.
	 */
	private static boolean isPowerOf2(int i) {
		return (i >= 2) && (i & (i-1)) == 0;
	}
	
	@Override
	public String toString() {
		return "KnifeInfo[" + shiftSize + ":" + blockSize + "]";
	}


}
