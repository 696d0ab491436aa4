package org.welrano.decklight.bouncelets.audio.effect.wave.filter;

import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.AudioStateWaveBouncelet;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.ports.InDouble;

/**
 * Wave version of spectrum.filter.HighFilter, with the same ports: the level falls as
 * 1/(freq/2^depth)^strength above 2^depth Hz. Made of four one-pole low-passes at 2^depth Hz in
 * series (6 dB per octave each); the output is taken after strength stages, a fractional strength
 * blending the two nearest stage outputs.
 */
public class HighFilter extends AudioStateWaveBouncelet<double[]> {

	private static final int MAX_STAGES = 4;

	public InAudio inAudio = new InAudio("in", "Input audio wave");
	public InDouble inStrength = new InDouble("strength", "Strength: Volume(freq)=1/(freq/2^depth)^strength.", 1, 0, MAX_STAGES);
	public InDouble inDepth = new InDouble("depth", "Depth: Volume(freq)=1/(freq/2^depth)^strength.", 10, 1, 50);
	public OutAudio outAudio = new OutAudio("out", "Output audio wave");

	/** Smoothing factor of every stage. */
	private double alpha;

	public HighFilter() {
		super("audio.effect.wave.filter.highfilter", "Filter high frequencies", true);
	}

	@Override
	public boolean checkForChanges() {
		return false;
	}

	@Override
	public void setup(boolean changes) {
		// A corner far above the sample rate gives alpha 1: the stages pass everything.
		alpha = 1 - Math.exp(-2 * Math.PI * Math.pow(2.0, inDepth.read()) / AudioConfig.getSampleRate());
	}

	@Override
	protected double[][] createStates(int nbChans) {
		// Per channel: the output of every stage at the previous sample.
		return new double[nbChans][MAX_STAGES];
	}

	@Override
	public void process(double[] stages, float[] input, float[] output) {
		double strength = Math.min(Math.max(inStrength.read(), 0), MAX_STAGES);
		int whole = (int) strength;
		double frac = strength - whole;
		for (int i = 0; i < input.length; i++) {
			double x = input[i];
			double lower = x, upper = x;
			for (int k = 0; k < MAX_STAGES; k++) {
				stages[k] += alpha * (x - stages[k]);
				x = stages[k];
				if (k + 1 == whole)
					lower = x;
				if (k == whole)
					upper = x;
			}
			output[i] = (float) (lower + frac * (upper - lower));
		}
	}
}
