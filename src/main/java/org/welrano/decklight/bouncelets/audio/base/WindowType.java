package org.welrano.decklight.bouncelets.audio.base;

/**
 * The named analysis/synthesis windows (see WindowFactory). The order is part of the wire format
 * (enums travel by ordinal), so keep it stable.
 */
public enum WindowType {
	/** All ones. */
	Rectangular,
	/** Triangle, 0 at the edges and 1 in the middle. */
	Triangular,
	/** Periodic Hann. */
	Hann,
	/** Hann compressed to a quarter of the block, centred, zero elsewhere. */
	HannShrink4,
	/** Hann compressed to a sixteenth of the block, centred, zero elsewhere. */
	HannShrink16,
	/** Flat-top cosine window. */
	FlatTop,
	/** Kaiser window for 50 dB side-lobe attenuation. */
	Kaiser50,
	/** Dolph-Chebyshev window with 100 dB side lobes. */
	Chebyshev100
}
