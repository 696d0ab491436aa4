package org.welrano.decklight.bouncelets.audio.line;

import java.util.Arrays;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.GraphErrorType;
import org.welrano.decklight.audio.device.AudioException;
import org.welrano.decklight.audio.device.AudioIO;
import org.welrano.decklight.bouncelets.audio.FloatQueue;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.ports.InDouble;
import org.welrano.decklight.ports.InInt;
import org.welrano.utils.Severity;

/**
 * Plays its input on the audio device; input channel i goes to device channel i. Blocks of any
 * size are queued and a writer thread plays them in blocks of the configured block size. Playing
 * starts once "startup" seconds are queued; from then on a cycle waits while that much is queued,
 * so the device paces the graph and the queue absorbs processing hiccups.
 */
public class AudioOut extends Bouncelet {

	public InAudio inAudio = new InAudio("in", "Audio to play");
	public InInt inDevice = new InInt("device", "Play device number (0 = default)", 0, 0, 16);
	public InDouble inStartup = new InDouble("startup", "Audio queued before playing starts [s]", startupDefault(), 0.0, 60.0);

	// Guarded by this: the interleaved samples not yet played and their format
	private FloatQueue queue;
	private int queued;
	private int nbChannels = 2;
	private boolean started;
	private Thread writer;
	private AudioException error;
	/** {device, channels, rate, frames, buffers} of the last request, null when released */
	private int[] requested;
	private boolean failed;

	public AudioOut() {
		super("audio.line.audio-out", "Audio output of the sound card");
	}

	private static double startupDefault() {
		String value = System.getProperty("audio.line.startup-time");
		return value == null ? 1.0 : Double.parseDouble(value);
	}

	public InAudio inAudio() {
		return inAudio;
	}

	public InInt inDevice() {
		return inDevice;
	}

	@Override
	protected void reset() {
		super.reset();
		failed = false;
		synchronized (this) {
			request(nbChannels);
		}
	}

	/**
	 * Asks for the device as it is now configured; the request takes effect at the next transfer.
	 */
	private int[] request(int channels) {
		int[] want = { inDevice.read(), channels, AudioConfig.getSampleRate(), AudioConfig.blockSize(), AudioConfig.getBuffers() };
		if (!Arrays.equals(want, requested)) {
			requested = want;
			AudioIO.instance().requestPlay(want[0], want[1], want[2], want[3], want[4]);
		}
		return want;
	}

	@Override
	public void cycle() {
		WaveData in = inAudio.read();
		AudioException ex;
		synchronized (this) {
			ex = error;
			error = null;
		}
		if (ex != null && !failed) {
			failed = true;
			log(GraphErrorType.DeviceError, Severity.Error, "Cannot play: {0}", ex.getMessage());
		}
		if (in == null)
			return;
		float[] samples = new float[in.nbChannels * in.nbFrames];
		for (int i = 0, f = 0; f < in.nbFrames; f++) {
			for (int c = 0; c < in.nbChannels; c++)
				samples[i++] = in.data[c][f];
		}
		int limit = in.nbChannels * Math.max(AudioConfig.blockSize(), (int) (inStartup.read() * AudioConfig.getSampleRate()));
		synchronized (this) {
			if (queue == null || in.nbChannels != nbChannels) {
				queue = new FloatQueue(0, limit + samples.length);
				queued = 0;
				started = false;
				nbChannels = in.nbChannels;
			}
			try {
				while (started && queued >= limit && writer != null)
					wait();
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
			}
			queue.pushArray(samples);
			queued += samples.length;
			started |= queued >= limit;
			notifyAll();
			if (writer == null) {
				writer = new Thread(this::write, "AudioOut writer");
				writer.setDaemon(true);
				writer.start();
			}
		}
	}

	/**
	 * The writer thread: plays device blocks until dispose() replaces it. A failing device is
	 * retried on every block, and the block's duration is waited instead, so the graph keeps real
	 * time.
	 */
	private void write() {
		Thread me = Thread.currentThread();
		float[] block = new float[0];
		while (true) {
			int[] format;
			synchronized (this) {
				try {
					while (writer == me && !(started && queued >= nbChannels * AudioConfig.blockSize()))
						wait();
				} catch (InterruptedException ie) {
					return;
				}
				if (writer != me)
					return;
				format = request(nbChannels);
				int count = format[1] * format[3];
				if (queued < count)
					continue;
				if (block.length != count)
					block = new float[count];
				queue.popArray(block);
				queued -= count;
				notifyAll();
			}
			try {
				AudioIO.instance().playBuffer(block, 0, block.length);
			} catch (AudioException ex) {
				synchronized (this) {
					error = ex;
				}
				try {
					Thread.sleep(format[3] * 1000L / format[2]);
				} catch (InterruptedException ie) {
					return;
				}
			}
		}
	}

	@Override
	public void dispose() {
		synchronized (this) {
			writer = null;
			notifyAll();
			queue = null;
			if (requested != null) {
				AudioIO.instance().releasePlay();
				requested = null;
			}
		}
		super.dispose();
	}
}
