/*
 * Runs an octave-up chain from file reader through wave2sharp, pitchshift-octave and sharp2wave to
 * file writer on a one-second 330 Hz WAV, once for each of two HqxMode values. Each run builds a
 * fresh server, starts play, and waits up to 30 s for a STOP before disposing the server and
 * reading back the written WAV. The checks expect roughly the source length, energy at 660 Hz and
 * almost none at 330 Hz.
 */
package org.welrano.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.Decklight;
import org.welrano.decklight.bouncelets.audio.AudioGraph;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.HqxMode;
import org.welrano.decklight.bouncelets.audio.line.FileReader;
import org.welrano.decklight.play.PlayState;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

/**
 * P3Batch.processOctave's chain, built by the same type and port names, on a made-up WAV: the
 * written WAV is an octave above its source, in both modes the batch uses.
 */
public class P3BatchTest {

	/**
	 * Replaced on every processOctave call; create() and connect() always use the current server.
	 */
	private Decklight server;

	private BounceletBase create(String name) throws Exception {
		BounceletBase b = server.getBounceletTypes().get(name).getClass().getDeclaredConstructor().newInstance();
		server.addBouncelet(b);
		return b;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void connect(BounceletBase src, BounceletBase dst) {
		// The output is matched as exactly "out", while input names are matched ignoring case.
		OutputPort out = src.getOutputPorts().stream().filter(p -> p.getName().equals("out")).findFirst().get();
		server.addConnection(out, input(dst, "in"));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private InputPort input(BounceletBase b, String name) {
		return b.getInputPorts().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().get();
	}

	private float[] processOctave(File source, File target, HqxMode mode) throws Exception {
		server = new Decklight();
		BounceletBase fileReader = create("audio.line.file.file-reader");
		BounceletBase wave2sharp = create("audio.convert.format.wave2sharp");
		BounceletBase octave = create("audio.effect.spectrum.pitch.pitchshift-octave");
		BounceletBase sharp2wave = create("audio.convert.format.sharp2wave");
		BounceletBase fileWriter = create("audio.line.file.file-writer");
		((FileReader) fileReader).setRealTime(false);
		connect(fileReader, wave2sharp);
		connect(wave2sharp, octave);
		connect(octave, sharp2wave);
		connect(sharp2wave, fileWriter);
		server.setInput(input(wave2sharp, "mode"), mode);
		server.setInput(input(fileReader, "file"), source.toURI().toURL());
		server.setInput(input(fileWriter, "file"), target.toURI().toURL());
		CountDownLatch stopped = new CountDownLatch(1);
		// The listener is added before play starts, so a STOP arriving right after the commit
		// still counts the latch down.
		server.addPlayStateChangeListener((state, when) -> {
			if (state == PlayState.STOP)
				stopped.countDown();
		});
		long when = server.getTime();
		server.setPlayState(PlayState.PLAY, when, null);
		server.commit(when);
		// Fails with "no STOP" if the chain has not stopped within 30 s.
		assertTrue("no STOP", stopped.await(30, TimeUnit.SECONDS));
		server.dispose();
		return AudioGraph.readWav(target);
	}

	@Test(timeout = 30000)
	public void theWrittenWavIsAnOctaveUp() throws Exception {
		File dir = Files.createTempDirectory("octave").toFile();
		File source = new File(dir, "ToneR2.wav");
		AudioGraph.writeWav(source, AudioGraph.tones(44100, 330));
		for (HqxMode mode : new HqxMode[] { HqxMode.DOUBLE_OCTAVE_TS, HqxMode.DOUBLE_OCTAVE_PS }) {
			float[] out = processOctave(source, new File(dir, mode + ".wav"), mode);
			// Output length must be within 4096 samples of the 44100-sample source.
			assertEquals(mode.name(), 44100, out.length, 4096);
			// Measured over 16384 samples from sample 8192: the tone must show at 660 Hz, about
			// 0.4, with nothing left at 330 Hz.
			assertEquals(mode.name(), 0.4, AudioGraph.amplitude(out, 8192, 16384, 660), 0.1);
			assertEquals(mode.name(), 0.0, AudioGraph.amplitude(out, 8192, 16384, 330), 0.02);
		}
	}
}
