package org.welrano.decklight.bouncelets.audio.base;

import java.util.List;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;

/**
 * Base of wave effects without state: each cycle, process() turns every channel of the block on
 * the subclass's InAudio into the same channel of its OutAudio (same shape and windowing).
 * The ports are the subclass's own fields, looked up on the first cycle.
 */
public abstract class AudioMonoWaveBouncelet extends Bouncelet {

	private InAudio in;
	private OutAudio out;

	protected AudioMonoWaveBouncelet(String name, String description) {
		super(name, description);
	}

	/**
	 * inPlace tells that process() also works with input and output being one array; the base
	 * always passes the output block's own arrays, so the flag changes nothing.
	 */
	protected AudioMonoWaveBouncelet(String name, String description, boolean inPlace) {
		super(name, description);
	}

	/**
	 * Processes one channel; both arrays are nbFrames long.
	 */
	public abstract void process(float[] input, float[] output);

	@Override
	public void cycle() {
		if (in == null) {
			in = findPort(getInputPorts(), InAudio.class);
			out = findPort(getOutputPorts(), OutAudio.class);
		}
		WaveData wave = in.read();
		out.prepare(wave.nbChannels, wave.nbFrames, wave.windowing);
		WaveData result = out.get();
		for (int chan = 0; chan < wave.nbChannels; chan++) {
			process(wave.data[chan], result.data[chan]);
		}
	}

	/**
	 * The first port of the given type.
	 */
	static <P> P findPort(List<?> ports, Class<P> type) {
		for (Object port : ports) {
			if (type.isInstance(port))
				return type.cast(port);
		}
		throw new IllegalStateException("No " + type.getSimpleName() + " port");
	}
}
