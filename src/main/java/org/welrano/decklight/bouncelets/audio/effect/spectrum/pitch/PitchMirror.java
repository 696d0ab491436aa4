/*
 * Mirrors each spectral component around a center frequency by mapping a bin f to center squared
 * divided by f, on top of the phase-locked vocoder. Frequencies above the center land below it and
 * the reverse. setup caches the squared center in bin units and the input bin window whose images
 * stay within the MIN_FREQ..MAX_FREQ bins. getModifiedFreq returns -1 for components outside that
 * window.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch;

import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.ports.InDouble;

/**
 * Mirrors frequencies around a center frequency (center^2 / freq)
 */
public class PitchMirror extends PhaseLockedVocoder {

	public InDouble inCenterFreq = 
			new InDouble("center", "Center frequency [Hz]", 440.0, 20.0, 20000.0);
	
	private double centerSq;
	private double minBin;
	private double maxBin;
	
	public PitchMirror() {
		super("audio.effect.spectrum.pitch.pitch-mirror", "Mirror frequencies");
		inCenterFreq.setScaleType(ScaleType.LOG2);
	}
	
	@Override
	protected void setup() {
		super.setup();
		if (inCenterFreq.isModified()) {
			// The center is converted to bins before squaring so the mapping works in bin units.
			// For example, a center at bin 40 gives centerSq 1600, and bin 20 then maps to bin 80.
			centerSq = hzToBin(inCenterFreq.read());
			centerSq *= centerSq;
			// The mapping is its own inverse. Mirroring the top frequency therefore gives the
			// lowest input bin whose image is still at or below it, and mirroring the bottom
			// frequency gives the highest.
			minBin = modifiedFreq(hzToBin(MAX_FREQ));
			maxBin = modifiedFreq(hzToBin(MIN_FREQ));
			System.out.println("min: " + minBin);
			System.out.println("max: " + maxBin);
		}
	}
	
	@Override
	protected double getModifiedFreq(int resultNum, double freq) {
		if (freq < minBin || freq > maxBin) {
			return -1;
		}
		return modifiedFreq(freq);
	}
	
	private double modifiedFreq(double freq) {
		return centerSq / freq;
	}
	
	/**
	 * Max freq causes min bin (center^2/20) 
	 */
	@Override
	protected double maxFreq() {
		double center = inCenterFreq.peek();
		return center*center / MIN_FREQ;
	}
	
	/**
	 * Min freq causes max bin (center^2/22000) 
	 */
	@Override
	protected double minFreq() {
		double center = inCenterFreq.peek();
		return center*center / MAX_FREQ;
	}

}
