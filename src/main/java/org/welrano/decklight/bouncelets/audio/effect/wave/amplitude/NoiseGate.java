package org.welrano.decklight.bouncelets.audio.effect.wave.amplitude;

import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.AudioMath;
import org.welrano.decklight.bouncelets.audio.base.AudioStateWaveBouncelet;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.ports.InDouble;

/**
 * This filter only lets signal passes above a threshold
 */
public class NoiseGate extends AudioStateWaveBouncelet<NoiseGateEngine> {

	// ================================================================
	// ==== Ports
	// ================================================================

	/**
	 * Input audio wave: Contains the wave of the audio signal to be processed.
	 * Otherwise the audio wave is filled with zeroes.
	 */
	public InAudio inAudio = new InAudio("in", "Input audio wave");

	/**
	 * Lower-noise threshold: If the signal is below this level, then the noise gate
	 * is closed until the upper threshold is exceeded on the signal. This value is
	 * expressed in [db]
	 */
	public InDouble inLower = new InDouble("lower", "Lower Noise threshold [db]", -40.0, -100.0, 100.0);

	/**
	 * Upper-noise threshold: If the signal is above this level, then the noise gate
	 * remains open until the lower threshold is deceeded on the signal. This value
	 * is expressed in [db]
	 */
	public InDouble inUpper = new InDouble("upper", "Upper Noise threshold [db]", -20.0, -100.0, 100.0);

	/**
	 * Smoothing duration: The level of the input signal is averaged over this
	 * duration [s]. This is done to smooth the noise gate against spiky inputs.
	 */
	public InDouble inSmoothing = new InDouble("smoothing", "Smoothing duration [s]", 0.1, 0.0001, 1.0);

	/**
	 * Output audio wave: The output wave is the processed input signal.
	 */
	public OutAudio outAudio = new OutAudio("out", "Output audio wave");

	// ================================================================
	// ==== Constructor
	// ================================================================

	/**
	 * Constructor
	 */
	public NoiseGate() {
		super("audio.effect.wave.amplitude.noisegate", "Filter audio below a threshold");
		inSmoothing.setScaleType(ScaleType.LOG2);
	}

	// ================================================================
	// ==== States
	// ================================================================

	/**
	 * Checks for modifications: the states are recreated if the smoothing
	 * duration changes.
	 * 
	 */
	@Override
	public boolean checkForChanges() {
		// Only the smoothing duration changes the buffer size. Threshold changes are handled in
		// setup() without rebuilding the states.
		return inSmoothing.isModified();
	}

	/**
	 * Creates the states for processing
	 * 
	 */
	@Override
	protected NoiseGateEngine[] createStates(int nbChans) {
		// One level is pushed per sample, so the count is the smoothing duration in samples,
		// truncated. Example: 0.1 s at 44100 Hz gives 4410. It is clamped to at least 1 so the
		// average buffer is never empty.
		int count = (int) (inSmoothing.read().doubleValue() * AudioConfig.getSampleRate());
		if (count < 1) {
			count = 1;
		}
		NoiseGateEngine[] result = new NoiseGateEngine[nbChans];
		for (int i = 0; i < nbChans; i++) {
			result[i] = new NoiseGateEngine(count);
		}
		return result;
	}

	// ================================================================
	// ==== Setup and Processing
	// ================================================================

	/**
	 * Upper and lower noise floors as levels.
	 * 
	 */
	private float lower;
	private float upper;

	/**
	 * Calculates the upper and lower noise floors.
	 * 
	 */
	@Override
	public void setup(boolean changes) {
		if (inLower.isModified()) {
			lower = (float) AudioMath.dbToLevel(inLower.read().doubleValue());
		}
		if (inUpper.isModified()) {
			upper = (float) AudioMath.dbToLevel(inUpper.read().doubleValue());
		}
		super.setup(changes);
	}

	/**
	 * Apply the noise gate
	 * 
	 */
	@Override
	public void process(NoiseGateEngine state, float[] input, float[] output) {
		// The length check only runs when assertions are enabled.
		assert (input.length == output.length);

		for (int i = 0; i < input.length; i++) {
			float level = Math.abs(input[i]);
			// The sample is pushed before the threshold test, so the average already includes it.
			state.push(level);
			// Hysteresis: a closed gate needs the upper threshold to open, and an open gate is
			// judged against the lower one.
			float threshold = state.isBelow() ? upper : lower;
			// The gate closes only if both the current level and the moving average are below the
			// threshold. Either one at or above it passes the sample.
			if (level < threshold && state.getAverage() < threshold) {
				output[i] = 0.0f;
				state.setBelow(true);
			} else {
				output[i] = input[i];
				state.setBelow(false);
			}
		}
	}
}
