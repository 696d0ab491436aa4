package org.welrano.decklight.bouncelets.audio.base;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;

/**
 * Base of wave effects with one state per channel. Each cycle: checkForChanges(), setup(changes),
 * then createStates() when changes were reported or the channel count changed (the old states
 * are still visible meanwhile), then process() for every channel in ascending order.
 * The ports are the subclass's own InAudio and OutAudio fields, looked up on the first cycle.
 */
public abstract class AudioStateWaveBouncelet<S> extends Bouncelet {

	protected S[] states;

	private InAudio in;
	private OutAudio out;

	protected AudioStateWaveBouncelet(String name, String description) {
		super(name, description);
	}

	/**
	 * inPlace tells that process() also works with input and output being one array; the base
	 * always passes the output block's own arrays, so the flag changes nothing.
	 */
	protected AudioStateWaveBouncelet(String name, String description, boolean inPlace) {
		super(name, description);
	}

	/**
	 * Whether the states must be rebuilt; called every cycle.
	 */
	public abstract boolean checkForChanges();

	/**
	 * One state per channel; may reuse the current states.
	 */
	protected abstract S[] createStates(int nbChans);

	/**
	 * Called every cycle before the states are (re)built.
	 */
	public void setup(boolean changes) {
	}

	public abstract void process(S state, float[] input, float[] output);

	@Override
	public void cycle() {
		if (in == null) {
			in = AudioMonoWaveBouncelet.findPort(getInputPorts(), InAudio.class);
			out = AudioMonoWaveBouncelet.findPort(getOutputPorts(), OutAudio.class);
		}
		WaveData wave = in.read();
		boolean changes = checkForChanges();
		changes |= states == null || states.length != wave.nbChannels;
		setup(changes);
		if (changes) {
			states = createStates(wave.nbChannels);
		}
		out.prepare(wave.nbChannels, wave.nbFrames, wave.windowing);
		WaveData result = out.get();
		for (int chan = 0; chan < wave.nbChannels; chan++) {
			process(states[chan], wave.data[chan], result.data[chan]);
		}
	}
}
