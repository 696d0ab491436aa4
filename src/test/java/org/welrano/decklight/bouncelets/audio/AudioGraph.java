package org.welrano.decklight.bouncelets.audio;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.Decklight;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.play.PlayState;

/**
 * Test helpers: a source that plays a made-up signal block by block, a sink that keeps what it
 * gets, and tone measurement.
 */
public class AudioGraph {

	/** Plays signal (then silence) in blocks of AudioConfig.blockSize() frames on every channel. */
	public static class Feed extends Bouncelet {
		public OutAudio outAudio = new OutAudio("out", "Made-up signal");
		private final float[] signal;
		public volatile int channels = 1;
		private volatile int pos;

		public Feed(float[] signal) {
			super("test.feed", "Plays a made-up signal");
			this.signal = signal;
		}

		/** Frames played so far. */
		public int position() {
			return pos;
		}

		@Override
		public void cycle() {
			int n = AudioConfig.blockSize();
			outAudio.prepare(channels, n, null);
			WaveData out = outAudio.get();
			for (int i = 0; i < n; i++, pos++) {
				for (int c = 0; c < channels; c++)
					out.data[c][i] = pos < signal.length ? signal[pos] : 0;
			}
		}
	}

	/** Keeps the first channel of every block it gets, up to its capacity. */
	public static class Tap extends Bouncelet {
		public InAudio inAudio = new InAudio("in", "Recorded wave");
		public final float[] samples;
		public volatile int count;
		public volatile int channels;

		public Tap(int capacity) {
			super("test.tap", "Records a wave", true);
			samples = new float[capacity];
		}

		@Override
		public void cycle() {
			WaveData in = inAudio.read();
			if (in == null || !inAudio.isModified())
				return;
			channels = in.nbChannels;
			int n = Math.min(in.nbFrames, samples.length - count);
			System.arraycopy(in.data[0], 0, samples, count, n);
			count += n;
		}
	}

	public static float[] tones(int length, double... freqs) {
		float[] s = new float[length];
		for (int i = 0; i < length; i++) {
			for (double f : freqs)
				s[i] += (float) (0.4 * Math.sin(2 * Math.PI * f * i / AudioConfig.getSampleRate()));
		}
		return s;
	}

	/** Amplitude of the tone at freq (Hz) in x[from .. from + length). */
	public static double amplitude(float[] x, int from, int length, double freq) {
		double re = 0, im = 0;
		for (int i = from; i < from + length; i++) {
			double p = 2 * Math.PI * freq * i / AudioConfig.getSampleRate();
			re += x[i] * Math.cos(p);
			im += x[i] * Math.sin(p);
		}
		return 2 * Math.hypot(re, im) / length;
	}

	/** Writes mono as a 16-bit WAV at the engine's rate. */
	public static File writeWav(File file, float[] mono) throws Exception {
		ByteBuffer bytes = ByteBuffer.allocate(mono.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (float s : mono)
			bytes.putShort((short) Math.round(s * 32767));
		AudioFormat format = new AudioFormat(AudioConfig.getSampleRate(), 16, 1, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bytes.array()), format, mono.length),
				AudioFileFormat.Type.WAVE, file);
		return file;
	}

	/** The first channel of a 16-bit WAV. */
	public static float[] readWav(File file) throws Exception {
		AudioInputStream in = AudioSystem.getAudioInputStream(file);
		int channels = in.getFormat().getChannels();
		ByteBuffer bytes = ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
		float[] result = new float[bytes.capacity() / 2 / channels];
		for (int i = 0; i < result.length; i++)
			result[i] = bytes.getShort(i * 2 * channels) / 32767f;
		return result;
	}

	/** Plays the graph until done holds, then disposes it. */
	public static void playUntil(Decklight server, BooleanSupplier done) throws InterruptedException {
		long now = server.getTime();
		server.setPlayState(PlayState.PLAY, now, null);
		server.commit(now);
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("graph did not finish");
			Thread.sleep(5);
		}
		server.dispose();
	}
}
