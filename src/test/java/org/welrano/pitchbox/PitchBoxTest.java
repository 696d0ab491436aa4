/*
 * Each test records a 440 Hz tone at 0.5 on the left and a 660 Hz tone at 0.25 on the right into
 * the record file. It then drives EffectChooserPanel through start, source settings and rebuild,
 * and reads back what was played. Amplitudes are measured on 8192-frame slices taken after
 * skipping 16384 frames, and compared with the input scaled by OUT. When no source is expected,
 * the test checks that the play file stops growing. tearDown stops the chooser after every test.
 * The last test skips the chooser and builds an Engine directly.
 */
package org.welrano.pitchbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.welrano.pitchbox.PitchBoxRig.RATE;
import static org.welrano.pitchbox.PitchBoxRig.amplitude;
import static org.welrano.pitchbox.PitchBoxRig.played;
import static org.welrano.pitchbox.PitchBoxRig.playedBytes;
import static org.welrano.pitchbox.PitchBoxRig.tone;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JPanel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.welrano.decklight.GraphErrorType;
import org.welrano.decklight.GraphListener;
import org.welrano.pitchbox.effects.Normal;
import org.welrano.utils.Severity;

/**
 * PitchBox's jobs through its controller (EffectChooserPanel, as the window drives it) and the
 * device stand-in: start, the audio sources, the level meter, errors and stopping.
 */
public class PitchBoxTest {

	/**
	 * √0.5 ≈ 0.707, the scale expected on each played channel relative to its source.
	 */
	private static final double OUT = Math.sqrt(0.5);
	/**
	 * One second of each tone.
	 */
	private final float[] left = tone(RATE, 440, 0.5);
	private final float[] right = tone(RATE, 660, 0.25);
	private EffectChooserPanel chooser;

	@Before
	public void setUp() throws Exception {
		PitchBoxRig.setUp();
		PitchBoxRig.record(left, right);
		chooser = new EffectChooserPanel();
		chooser.setControlPanel(new JPanel());
	}

	@After
	public void tearDown() {
		chooser.stop();
	}

	@Test
	public void startBuildsNormalSilentlyThenAudioInPlaysTheRecordingAndTheMeterShowsItsPeak() throws Exception {
		chooser.start();
		// -200 is the level reported when nothing is built, so start must have built an effect.
		assertNotEquals("no effect built", -200, chooser.getRecordLevel(), 0);
		// Waits 300 ms to settle, then requires the play file not to grow over the next 400 ms.
		Thread.sleep(300);
		long from = playedBytes();
		Thread.sleep(400);
		assertEquals("played without a source", from, playedBytes());

		// The source change takes effect only when rebuild is called.
		chooser.setAudioInActive(true);
		chooser.rebuild();
		float[][] out = played(playedBytes(), 16384, 8192, 2);
		assertEquals(0.5 * OUT, amplitude(out[0], 440), 0.01);
		assertEquals(0.25 * OUT, amplitude(out[1], 660), 0.01);
		// No 660 Hz from the right channel may leak into the left.
		assertEquals(0, amplitude(out[0], 660), 0.01);

		// The meter is expected to show the peak of the mono mix (L + R) / 2 in dB, 20
		// log10(peak), within 0.5 dB; the peak is at most 0.75, about -2.5 dB.
		double peak = 0;
		for (int i = 0; i < left.length; i++)
			peak = Math.max(peak, Math.abs((left[i] + right[i]) / 2));
		assertEquals(20 * Math.log10(peak), chooser.getRecordLevel(), 0.5);

		chooser.stop();
		// stop resets the meter to -200 at once.
		assertEquals(-200, chooser.getRecordLevel(), 0);
		Thread.sleep(300);
		long stopped = playedBytes();
		Thread.sleep(300);
		assertEquals("still playing after stop", stopped, playedBytes());
	}

	@Test
	public void aWavAndAnMp3PlayAloneMixWithAudioIn0_8To0_2AndNoSourcePlaysNothing() throws Exception {
		// Three seconds of a 1000 Hz tone at 0.5, mono.
		File wav = PitchBoxRig.wav(tone(3 * RATE, 1000, 0.5));
		chooser.start();
		chooser.setFile(wav);
		chooser.rebuild();
		float[][] out = played(playedBytes(), 16384, 8192, 2);
		assertEquals(0.5 * OUT, amplitude(out[0], 1000), 0.01);
		// The mono file plays on both channels.
		assertEquals(0.5 * OUT, amplitude(out[1], 1000), 0.01);

		chooser.setAudioInActive(true);
		chooser.rebuild();
		out = played(playedBytes(), 16384, 8192, 2);
		// The mix is 0.8 audio-in to 0.2 file: 0.8 * 0.5 * 0.707 ≈ 0.283 at 440 Hz and 0.2 * 0.5 *
		// 0.707 ≈ 0.071 at 1000 Hz.
		assertEquals(0.8 * 0.5 * OUT, amplitude(out[0], 440), 0.01);
		assertEquals(0.2 * 0.5 * OUT, amplitude(out[0], 1000), 0.01);
		assertEquals(0.8 * 0.25 * OUT, amplitude(out[1], 660), 0.01);

		// a new file needs the old one dropped first, as unticking "File" does
		chooser.setAudioInActive(false);
		chooser.setFile(null);
		chooser.rebuild();
		File mp3 = File.createTempFile("pitchbox", ".mp3");
		mp3.deleteOnExit();
		// The resource is copied to a temp file because setFile takes a File.
		Files.copy(getClass().getResourceAsStream("tone1000.mp3"), mp3.toPath(), StandardCopyOption.REPLACE_EXISTING);
		chooser.setFile(mp3);
		chooser.rebuild();
		out = played(playedBytes(), 16384, 8192, 2);
		// The MP3 gets a wider tolerance, 0.03, than the WAV.
		assertEquals(0.5 * OUT, amplitude(out[0], 1000), 0.03);

		// With neither a file nor audio-in, the play file must stop growing.
		chooser.setFile(null);
		chooser.rebuild();
		Thread.sleep(300);
		long from = playedBytes();
		Thread.sleep(400);
		assertEquals("played without a source", from, playedBytes());
	}

	@Test
	public void anUnreadableFileIsReportedAsAnErrorOfTheSharedFileReader() throws Exception {
		// the chooser shows "Unsupported audio file format" for a server error whose source is the
		// shared file reader
		File bad = File.createTempFile("pitchbox", ".wav");
		bad.deleteOnExit();
		// Nine ASCII bytes under a .wav name, not audio.
		Files.write(bad.toPath(), "not audio".getBytes());
		List<Object> sources = new CopyOnWriteArrayList<>();
		Engine engine = new Engine();
		engine.setFile(bad);
		engine.init();
		engine.setGraphListener(new GraphListener() {
			@Override
			public void portValueChanged(int bounceletId, int portNum, boolean output, Object value) {
			}

			@Override
			public void logMessage(GraphErrorType type, Severity severity, String message, Object source) {
				if (type == GraphErrorType.ServerError && severity == Severity.Error)
					sources.add(source);
			}
		});
		// Building the Normal effect creates the graph that tries to read the file.
		new Normal().initEngine(engine);
		engine.commitAndPlay();
		// Polls every 20 ms for up to 5 seconds for the first error.
		long deadline = System.currentTimeMillis() + 5000;
		while (sources.isEmpty() && System.currentTimeMillis() < deadline)
			Thread.sleep(20);
		engine.stop();
		engine.flush();
		// Drops the shared reader so that later tests do not start from this file.
		PitchBoxRig.dropSharedReader();
		assertTrue("no error", !sources.isEmpty());
		// The first error's source must be the shared file reader.
		assertTrue(sources.get(0) instanceof SharedFileReader);
	}
}
