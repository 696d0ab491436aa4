/*
 * Precomputes a table of time shifts for frequency modulation by sampling one period of a
 * modulator tone. update rebuilds the table only when the source reports a newer change time, and
 * getShift reads the stored shift for a phase index.
 */
package org.welrano.decklight.bouncelets.music.effect;

import org.welrano.decklight.bouncelets.music.Tone;
import org.welrano.utils.Log;

public class FmEngine {

	private final int resolution;
	private final double depth;
	private final float[] shifts;
	private double lastChangeTime = -1;

	public FmEngine(int resolution, double depth) {
		this.resolution = resolution;
		this.depth = depth;
		this.shifts = new float[resolution];
	}

	public void update(Tone source) {
		// A null source, or one that has not changed since the last build, leaves the table as it
		// is. The initial -1 lets a source with change time 0 trigger the first build.
		if (source == null || source.getLastChangeTime() <= lastChangeTime) {
			return;
		}
		lastChangeTime = source.getLastChangeTime();
		double[] ratios = new double[resolution];
		double period = source.getPeriod();
		double incr = period / resolution;
		for (int i = 0; i < resolution; i++) {
			double time = i * incr;
			double value = source.getSample(-1, time, time + incr);
			// The sample value is used as an exponent of depth, so with depth 2 a sample of 1
			// gives rate 2 and -1 gives 0.5.
			value = Math.pow(depth, value);
			ratios[i] = value;
		}
		double step = 1.0 / resolution;
		double linear = 0;
		double modulated = 0;
		// Each entry is the running integral of the rate minus the elapsed fraction. When every
		// ratio is 1, every shift is 0.
		for (int i = 0; i < resolution; i++) {
			linear += step; 
			modulated += step * ratios[i];
			shifts[i] = (float)(modulated - linear);
		}
		Log.debug("FM cache updated. Linear {0}, modulated {1}.", linear, modulated);
	}

	public float getShift(int index) {
		return shifts[index];
	}
}
