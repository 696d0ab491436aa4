package org.welrano.decklight.bouncelets.audio.base;

/**
 * Powers of two from 1 to 2^19; the ordinal is the exponent.
 */
public enum PowerOf2 {
	p1, p2, p4, p8, p16, p32, p64, p128, p256, p512,
	p1024, p2048, p4096, p8192, p16384, p32768, p65536, p131072, p262144, p524288;

	public int intValue() {
		return 1 << ordinal();
	}

	public int getLog2() {
		return ordinal();
	}

	/**
	 * The largest power of two not above value, e.g. 1000 gives p512. Values below 1 or above
	 * 2^20 - 1 throw IllegalArgumentException.
	 */
	public static PowerOf2 fromInt(int value) {
		int log2 = 31 - Integer.numberOfLeadingZeros(value);
		if (value <= 0 || log2 >= values().length)
			throw new IllegalArgumentException("No power of two for " + value);
		return values()[log2];
	}
}
