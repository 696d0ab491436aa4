package org.welrano.pitchbox;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.welrano.decklight.audio.device.AudioIO;
import org.welrano.decklight.bouncelets.audio.AudioGraph;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.SampleRate;
import org.welrano.pitchbox.effects.Normal;

/**
 * Test helpers for PitchBox: the device stand-in's record and play files, made-up signals and
 * tone measurement.
 */
public class PitchBoxRig {

	public static final int RATE = 44100;
	public static final File RECORD = new File(System.getenv("PYROTECHNIX_RECORD"));
	public static final File PLAY = new File(System.getenv("PYROTECHNIX_PLAY"));

	/** What PitchBoxFrame.start() sets, and the default settings in memory (nothing is saved). */
	public static void setUp() {
		System.setProperty("audio.line.startup-time", "0.25");
		AudioIO.instance().setAutoFallbackMode(true);
		Settings s = Settings.instance();
		s.setMinBlockSize(PowerOf2.p1024);
		s.setSampleRate(SampleRate.r44100);
		s.setNbBuffers(3);
		s.setNumChans(2);
		s.setProcessMono(false);
		s.setFirstRecordChanIndex(0);
		s.setFirstPlayChanIndex(0);
		s.setRecordDeviceNum(0);
		s.setPlayDeviceNum(0);
		dropSharedReader();
	}

	/** A graph without a file kills the shared file reader, so the next file is read from its start. */
	public static void dropSharedReader() {
		Engine engine = new Engine();
		engine.init();
		new Normal().initEngine(engine);
		engine.flush();
	}

	public static float[] tone(int length, double freq, double amp) {
		float[] s = new float[length];
		for (int i = 0; i < length; i++)
			s[i] = (float) (amp * Math.sin(2 * Math.PI * freq * i / RATE));
		return s;
	}

	/** Writes the interleaved channels as the stand-in's recording (it loops over it). */
	public static void record(float[]... channels) throws Exception {
		ByteBuffer bytes = ByteBuffer.allocate(channels.length * channels[0].length * 4).order(ByteOrder.nativeOrder());
		for (int i = 0; i < channels[0].length; i++) {
			for (float[] c : channels)
				bytes.putFloat(c[i]);
		}
		Files.write(RECORD.toPath(), bytes.array());
	}

	public static File wav(float[] mono) throws Exception {
		File file = File.createTempFile("pitchbox", ".wav");
		file.deleteOnExit();
		return AudioGraph.writeWav(file, mono);
	}

	public static long playedBytes() {
		return PLAY.length();
	}

	/**
	 * Waits until the stand-in has played skip + frames frames (of chans channels) after byte from,
	 * then returns those frames by channel.
	 */
	public static float[][] played(long from, int skip, int frames, int chans) throws Exception {
		long end = from + (long) (skip + frames) * chans * 4;
		long deadline = System.currentTimeMillis() + 20000;
		while (PLAY.length() < end && System.currentTimeMillis() < deadline)
			Thread.sleep(20);
		assertTrue("played too little", PLAY.length() >= end);
		byte[] data = new byte[frames * chans * 4];
		try (RandomAccessFile file = new RandomAccessFile(PLAY, "r")) {
			file.seek(from + (long) skip * chans * 4);
			file.readFully(data);
		}
		ByteBuffer bytes = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
		float[][] result = new float[chans][frames];
		for (int i = 0; i < frames; i++) {
			for (int c = 0; c < chans; c++)
				result[c][i] = bytes.getFloat();
		}
		return result;
	}

	/** Amplitude of the tone at freq (Hz), Hann-windowed. */
	public static double amplitude(float[] x, double freq) {
		double re = 0, im = 0, sum = 0;
		for (int i = 0; i < x.length; i++) {
			double w = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / x.length);
			double p = 2 * Math.PI * freq * i / RATE;
			re += w * x[i] * Math.cos(p);
			im += w * x[i] * Math.sin(p);
			sum += w;
		}
		return 2 * Math.hypot(re, im) / sum;
	}

	public static double rms(float[] x) {
		double sum = 0;
		for (float v : x)
			sum += v * v;
		return Math.sqrt(sum / x.length);
	}
}
