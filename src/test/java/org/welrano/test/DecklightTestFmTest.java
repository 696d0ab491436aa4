/*
 * Rebuilds a frequency-modulation graph from bouncelet type names, plays two MIDI notes through it
 * and checks the pitch of each note in the stereo floats appended to the file named by
 * PYROTECHNIX_PLAY. The test is skipped when that variable is unset. Each note is set on the
 * instrument's midi input and committed at a sample time, so input changes take effect at
 * scheduled times. After the graph has played, the server is disposed and the global block size
 * restored before the appended bytes are read and measured.
 */
package org.welrano.test;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

import org.junit.Assume;
import org.junit.Test;
import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.Decklight;
import org.welrano.decklight.bouncelets.audio.AudioGraph;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.music.MidiAction;
import org.welrano.decklight.bouncelets.music.MidiEvent;
import org.welrano.decklight.play.PlayState;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

/**
 * DecklightTest.testFM's graph, built by the same names, plays two of its notes on the device
 * stand-in; the played file holds each note's pitch while that note sounds.
 */
public class DecklightTestFmTest {

	private final Decklight server = new Decklight();
	/**
	 * Maps each type name to a prototype bouncelet, which create() uses only for its class.
	 */
	private final Map<String, BounceletBase> types = server.getBounceletTypes();

	private BounceletBase create(String name) throws Exception {
		// A new instance from the prototype's no-argument constructor is registered with the
		// server before any port is connected.
		BounceletBase b = types.get(name).getClass().getDeclaredConstructor().newInstance();
		server.addBouncelet(b);
		return b;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void connect(BounceletBase src, String out, BounceletBase dst, String in) {
		// Ports are matched by name, ignoring case. get() throws if no port has that name.
		OutputPort o = src.getOutputPorts().stream().filter(p -> p.getName().equalsIgnoreCase(out)).findFirst().get();
		server.addConnection(o, input(dst, in));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void set(BounceletBase b, String in, Object value) {
		server.setInput((InputPort) input(b, in), value);
	}

	private InputPort<?> input(BounceletBase b, String name) {
		return b.getInputPorts().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().get();
	}

	/**
	 * Each set() is followed by a commit at a sample time, so NOTE_ON takes effect at from and
	 * NOTE_OFF at to. At 44100 Hz, 0.2 s is sample 8820.
	 */
	private void note(BounceletBase instrument, int note, double from, double to) {
		set(instrument, "midi", new MidiEvent(MidiAction.NOTE_ON, 0, note, 80));
		server.commit((long) (from * AudioConfig.getSampleRate()));
		set(instrument, "midi", new MidiEvent(MidiAction.NOTE_OFF, 0, note, 80));
		server.commit((long) (to * AudioConfig.getSampleRate()));
	}

	@Test(timeout = 30000)
	public void theMelodyNotesArePlayed() throws Exception {
		String played = System.getenv("PYROTECHNIX_PLAY");
		Assume.assumeNotNull(played);
		// The file's length before playing, so only the bytes this run appends are read
		// afterwards.
		long before = new File(played).length();
		// The graph's audio.config is given p64 below; the finally block puts back the global
		// value saved here.
		PowerOf2 blockSize = AudioConfig.getBlockSize();
		try {
			BounceletBase audioConfig = create("audio.config");
			BounceletBase signal = create("music.tone.sine");
			BounceletBase modulator = create("music.tone.sine");
			BounceletBase rate = create("music.effect.frate");
			BounceletBase fm = create("music.effect.fm");
			BounceletBase gong4 = create("music.effect.gongof4");
			BounceletBase cache = create("music.effect.cache");
			BounceletBase enveloppe = create("music.amplitude.enveloppe");
			BounceletBase instrument = create("music.instrument");
			BounceletBase toMulti = create("audio.convert.channels.toStereo");
			BounceletBase audioOut = create("audio.line.audio-out");
			// The carrier goes to the fm input in1, and the modulator reaches in2 through frate.
			connect(signal, "out", fm, "in1");
			connect(modulator, "out", rate, "in");
			connect(rate, "out", fm, "in2");
			set(rate, "num", 100);
			set(rate, "denom", 100);
			set(fm, "depth", 3.0);
			connect(fm, "out", gong4, "in");
			connect(gong4, "out", cache, "in");
			connect(cache, "out", instrument, "tone");
			connect(enveloppe, "out", instrument, "am");
			connect(instrument, "out", toMulti, "in");
			connect(toMulti, "out", audioOut, "in");
			set(audioConfig, "blockSize", PowerOf2.p64);

			long start = server.getTime();
			server.setPlayState(PlayState.PLAY, start, null);
			server.commit(start);
			// The start time in seconds, so the note times below are offsets from when playing
			// began.
			double t0 = (double) start / AudioConfig.getSampleRate();
			// MIDI note 64 is E4 (329.63 Hz), sounding from 0.2 to 0.6 s. Note 71 is B4 (493.88
			// Hz), sounding from 1.0 to 1.4 s.
			note(instrument, 64, t0 + 0.2, t0 + 0.6);
			note(instrument, 71, t0 + 1.0, t0 + 1.4);
			// the output queues one second before the device starts playing
			Thread.sleep(3500);
		} finally {
			server.dispose();
			AudioConfig.setBlockSize(blockSize);
		}

		// Two seconds of left-channel frames at 44100 Hz, which is 88200.
		float[] x = readPlayed(played, before, 2 * 44100);
		// Sample 13230 lies inside the first note and sample 48510 inside the second.
		int first = (int) (0.3 * 44100), second = (int) (1.1 * 44100);
		// E4 alone, then B4 (while E4 dies away)
		assertTrue(band(x, first, 329.63) > 0.003);
		assertTrue(band(x, first, 329.63) > 10 * band(x, first, 493.88));
		assertTrue(band(x, second, 493.88) > 0.003);
		// B4 while it sounds must be ten times stronger than at the first point, before it
		// started.
		assertTrue(band(x, second, 493.88) > 10 * band(x, first, 493.88));
	}

	/** The strongest tone from 1 % below freq to 3 % above (gongof4 adds copies up to 1.4 % higher). */
	private static double band(float[] x, int from, double freq) {
		double max = 0;
		// Steps of 0.2 % from factor 0.99 to 1.03: for 329.63 Hz that runs from about 326.3 to
		// 339.5 Hz. Each step is measured over 8192 samples starting at from.
		for (int k = -5; k <= 15; k++)
			max = Math.max(max, AudioGraph.amplitude(x, from, 8192, freq * (1 + 0.002 * k)));
		return max;
	}

	/** The left channel of the stereo floats appended to the played file after before bytes. */
	private static float[] readPlayed(String played, long before, int frames) throws Exception {
		try (RandomAccessFile f = new RandomAccessFile(played, "r")) {
			// Eight bytes per stereo frame, capped at what was appended. If fewer frames arrived,
			// the rest of x stays zero.
			byte[] bytes = new byte[(int) Math.min(8L * frames, f.length() - before)];
			f.seek(before);
			f.readFully(bytes);
			ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
			float[] x = new float[frames];
			for (int i = 0; i < bytes.length / 8; i++)
				x[i] = b.getFloat(8 * i);
			return x;
		}
	}
}
