/*
 * Runs every registered bouncelet type, one at a time in its own Decklight, and checks that it
 * raises no error and gives only finite output. run feeds the signal to wave, spectrum and
 * frequency inputs, through a converter where needed, and a Saw to tone inputs. It puts a Sink on
 * each wave or spectrum output and plays until a sink has 16 blocks or a time limit passes. Errors
 * come from a graph listener and from the sinks' counts. A type that fails in stereo is tried
 * again with other channel counts before it is reported.
 */
package org.welrano.decklight.bouncelets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.junit.Test;
import org.welrano.common.math.Cmplx;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.Decklight;
import org.welrano.decklight.GraphErrorType;
import org.welrano.decklight.GraphListener;
import org.welrano.decklight.bouncelets.audio.AudioGraph;
import org.welrano.decklight.bouncelets.audio.AudioGraph.Feed;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.convert.format.WaveToFrequencies;
import org.welrano.decklight.bouncelets.audio.convert.format.WaveToSpectrum;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.WaveToSharp;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.InFrequencies;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bouncelets.music.ports.InTone;
import org.welrano.decklight.bouncelets.music.tone.Saw;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;
import org.welrano.utils.Severity;

/**
 * Every bouncelet of the library, fed a made-up voice-like signal (or its own kind of input), runs
 * some blocks through Decklight and gives finite output.
 */
public class BounceletLibraryTest {

	/** Counts the blocks it gets and the non-finite values in them. */
	public static class Sink extends Bouncelet {
		public InAudio inAudio = new InAudio("wave", "Checked wave");
		public InSpectrum inSpectrum = new InSpectrum("spectrum", "Checked spectrum");
		/**
		 * Volatile because the engine cycles the sink while the test thread reads these counts to
		 * decide when to stop.
		 */
		volatile int blocks;
		volatile int bad;

		Sink() {
			super("test.sink", "Checks what it gets", true);
		}

		@Override
		public void cycle() {
			WaveData wave = inAudio.read();
			// A block counts only when its input is marked modified and non-null; both inputs are
			// checked in the same cycle.
			if (inAudio.isModified() && wave != null) {
				blocks++;
				// Scans the first nbFrames values of each channel, adding one to bad for each NaN
				// or infinite sample.
				for (float[] channel : wave.data) {
					for (int i = 0; i < wave.nbFrames; i++)
						bad += Float.isFinite(channel[i]) ? 0 : 1;
				}
			}
			SpectrumData spectrum = inSpectrum.read();
			if (inSpectrum.isModified() && spectrum != null) {
				blocks++;
				for (Cmplx[] channel : spectrum.data) {
					for (Cmplx c : channel)
						bad += Float.isFinite(c.re) && Float.isFinite(c.im) ? 0 : 1;
				}
			}
		}
	}

	/** A voice-like signal: a gliding harmonic tone in syllables, with breath noise. */
	static float[] voice(int length) {
		float[] s = new float[length];
		double phase = 0;
		java.util.Random noise = new java.util.Random(1);
		for (int i = 0; i < length; i++) {
			double t = i / (double) AudioConfig.getSampleRate();
			// The pitch glides 150 ± 60 Hz at 0.7 Hz; accumulating phase per sample keeps the
			// glide continuous instead of jumping as the frequency changes.
			phase += 2 * Math.PI * (150 + 60 * Math.sin(2 * Math.PI * 0.7 * t)) / AudioConfig.getSampleRate();
			double v = 0;
			// Twelve harmonics weighted 1/h, shaped by a half-wave 4 Hz syllable envelope, plus
			// Gaussian noise from seed 1 so every run gets the same signal.
			for (int h = 1; h <= 12; h++)
				v += Math.sin(h * phase) / h;
			double syllable = Math.max(0, Math.sin(2 * Math.PI * 4 * t));
			s[i] = (float) (0.3 * syllable * v + 0.02 * noise.nextGaussian());
		}
		return s;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static String run(BounceletBase template, float[] signal, int channels) throws Exception {
		Decklight server = new Decklight();
		// A set, so a message repeated every block is kept once; only server errors and Error or
		// Catastroph severities are kept.
		Set<String> errors = new CopyOnWriteArraySet<>();
		server.addGraphListener(new GraphListener() {
			@Override
			public void logMessage(GraphErrorType type, Severity severity, String message, Object source) {
				if (type == GraphErrorType.ServerError || severity == Severity.Error || severity == Severity.Catastroph)
					errors.add(message);
			}

			@Override
			public void portValueChanged(int bounceletId, int portNum, boolean output, Object value) {
			}
		});
		// A new instance per run, so a retry with another channel count starts from fresh state.
		BounceletBase b = template.newInstance();
		server.addBouncelet(b);
		for (InputPort in : b.getInputPorts()) {
			OutputPort source = null;
			// Wave, spectrum and frequency inputs all start from a Feed of the signal with the
			// given channel count; spectrum and frequency inputs then get a converter between the
			// feed and the input.
			if (in instanceof InAudio || in instanceof InSpectrum || in instanceof InFrequencies) {
				Feed feed = new Feed(signal);
				feed.channels = channels;
				server.addBouncelet(feed);
				source = feed.outAudio;
				// Types whose name contains "sharp" take their spectrum from WaveToSharp, the
				// others from WaveToSpectrum.
				if (in instanceof InSpectrum && template.getName().contains("sharp")) {
					WaveToSharp convert = new WaveToSharp();
					server.addBouncelet(convert);
					server.addConnection(source, convert.getInAudio());
					source = convert.getOutSpectrum();
				} else if (in instanceof InSpectrum) {
					WaveToSpectrum convert = new WaveToSpectrum();
					server.addBouncelet(convert);
					server.addConnection(source, convert.inAudio());
					source = convert.outSpectrum();
				} else if (in instanceof InFrequencies) {
					WaveToFrequencies convert = new WaveToFrequencies();
					server.addBouncelet(convert);
					// WaveToFrequencies is wired by position: its first input port and its first
					// output port.
					server.addConnection(source, convert.getInputPorts().get(0));
					source = convert.getOutputPorts().get(0);
				}
			} else if (in instanceof InTone) {
				Saw tone = new Saw();
				server.addBouncelet(tone);
				source = tone.outTone;
			}
			// Inputs of any other kind stay unconnected and keep their defaults.
			if (source != null)
				server.addConnection(source, in);
		}
		List<Sink> sinks = new ArrayList<>();
		for (OutputPort out : b.getOutputPorts()) {
			// Only wave and spectrum outputs get a Sink; a type with neither is only checked for
			// logged errors.
			if (out instanceof OutAudio || out instanceof OutSpectrum) {
				Sink sink = new Sink();
				server.addBouncelet(sink);
				server.addConnection(out, out instanceof OutAudio ? (InputPort) sink.inAudio : (InputPort) sink.inSpectrum);
				sinks.add(sink);
			}
		}
		long end = System.currentTimeMillis() + 10000;
		// Stops after 10 s, as soon as any sink has 16 blocks, or, with no sinks, after 200 ms
		// (end - 9800); playUntil then disposes the server.
		AudioGraph.playUntil(server, () -> System.currentTimeMillis() > end
				|| sinks.stream().anyMatch(s -> s.blocks >= 16) || sinks.isEmpty() && System.currentTimeMillis() > end - 9800);
		// A channel splitter gives blocks only on the outputs that its input's channels reach.
		if (!sinks.isEmpty() && sinks.stream().allMatch(s -> s.blocks < 16))
			errors.add("no output");
		for (Sink sink : sinks) {
			// Any non-finite value in any sink fails the run, even when the block count was
			// reached.
			if (sink.bad > 0)
				errors.add(sink.bad + " values not finite");
		}
		// null means the run passed; otherwise the collected messages as one string.
		return errors.isEmpty() ? null : errors.toString();
	}

	@Test
	public void everyBounceletInstantiatesAndProcessesAMadeUpSignal() throws Exception {
		// This Decklight only lists the types; each run builds its own.
		Map<String, BounceletBase> types = new Decklight().getBounceletTypes();
		assertTrue(types.size() > 250);
		// Four seconds of signal at the engine's sample rate.
		float[] signal = voice(4 * AudioConfig.getSampleRate());
		// The device stand-in records this file (interleaved stereo floats) for audio.line.in.
		ByteBuffer record = ByteBuffer.allocate(signal.length * 8).order(ByteOrder.nativeOrder());
		for (float sample : signal)
			record.putFloat(sample).putFloat(sample);
		// Written to the path named by an environment variable; Paths.get throws if the variable
		// is unset.
		Files.write(Paths.get(System.getenv("PYROTECHNIX_RECORD")), record.array());
		// Sorted by type name, so the final assertion shows every failing type with its errors in
		// a stable order.
		Map<String, String> failures = new TreeMap<>();
		for (Map.Entry<String, BounceletBase> entry : types.entrySet()) {
			// Channel converters take their own channel counts: stereo first, then mono and quad.
			String error = run(entry.getValue(), signal, 2);
			// After a stereo failure, channels goes to 1, then 4 (1 * 4); the loop ends at 16 or
			// at the first run with no error.
			for (int channels = 1; error != null && channels <= 4; channels *= 4)
				error = run(entry.getValue(), signal, channels);
			if (error != null)
				failures.put(entry.getKey(), error);
		}
		assertEquals(new TreeMap<>(), failures);
	}
}
