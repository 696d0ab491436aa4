/*
 * Runs whole audio graphs in a Decklight server: each test adds bouncelets, connects output ports
 * to input ports, sets inputs, then plays until the graph stops or a condition holds, and checks
 * the samples gathered. playToStop registers its STOP listener before asking for PLAY, and every
 * start here sets the play state for the server's current time and then commits. Results are
 * checked either sample for sample, against the input shifted by a fixed latency, or as tone
 * amplitudes from AudioGraph.amplitude. Two tests pass audio through temp WAV files via FileReader
 * and FileWriter. The last exchanges raw native-order floats through files named by two
 * environment variables.
 */
package org.welrano.decklight.bouncelets.audio.line;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;


import org.junit.Test;
import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.Decklight;
import org.welrano.decklight.GraphErrorType;
import org.welrano.decklight.GraphListener;
import org.welrano.decklight.bouncelets.audio.AudioGraph;
import org.welrano.decklight.bouncelets.audio.AudioGraph.Feed;
import org.welrano.decklight.bouncelets.audio.AudioGraph.Tap;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.WindowType;
import org.welrano.decklight.bouncelets.audio.convert.format.BlockSize;
import org.welrano.decklight.bouncelets.audio.convert.format.SpectrumToWave;
import org.welrano.decklight.bouncelets.audio.convert.format.WaveToSpectrum;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.filter.HighFilter;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.filter.STNEqualizer;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.macro.IncarnatedBouncelet;
import org.welrano.decklight.play.PlayState;
import org.welrano.decklight.ports.InputPort;
import org.welrano.utils.Severity;

/**
 * Files, the device stand-in and the wave/spectrum converters, run through Decklight.
 */
public class LineTest {

	/** Plays until the graph stops by itself. */
	static void playToStop(Decklight server) throws Exception {
		// Counted down from the listener, which is registered before play starts so that an early
		// STOP is not missed.
		CountDownLatch stopped = new CountDownLatch(1);
		server.addPlayStateChangeListener((state, when) -> {
			if (state == PlayState.STOP)
				stopped.countDown();
		});
		// The PLAY request is stamped with the server's own clock and only committed afterwards,
		// the same order the other tests use.
		server.setPlayState(PlayState.PLAY, server.getTime(), null);
		server.commit();
		// A graph that never stops fails here after 20 seconds rather than hanging the build.
		assertTrue("no STOP", stopped.await(20, TimeUnit.SECONDS));
	}

	@Test
	public void aWavThroughSpectrumAndBackIsWrittenUnchangedAfterTheLatency() throws Exception {
		float[] input = AudioGraph.tones(44100, 220, 1234, 5000);
		// Scaling to 0.7 and adding uniform noise in [-0.1, 0.1) gives a broadband signal, so the
		// round trip is checked on more than the pure tones.
		for (int i = 0; i < input.length; i++)
			input[i] = input[i] * 0.7f + (float) (Math.random() - 0.5) * 0.2f;
		File out = File.createTempFile("line", ".wav");
		Decklight server = new Decklight();
		FileReader reader = new FileReader();
		reader.setRealTime(false);
		WaveToSpectrum toSpectrum = new WaveToSpectrum();
		SpectrumToWave toWave = new SpectrumToWave();
		FileWriter writer = new FileWriter();
		for (BounceletBase b : new BounceletBase[] { reader, toSpectrum, toWave, writer })
			server.addBouncelet(b);
		server.addConnection(reader.outAudio, toSpectrum.inAudio());
		server.addConnection(toSpectrum.outSpectrum(), toWave.inSpectrum());
		server.addConnection(toWave.outAudio(), writer.inAudio);
		// The input is written to a second temp file. Both the reader and the writer take their
		// file as a URL input.
		server.setInput(reader.inFile, AudioGraph.writeWav(File.createTempFile("line", ".wav"), input).toURI().toURL());
		server.setInput(writer.inFile, out.toURI().toURL());
		playToStop(server);
		server.dispose();

		float[] result = AudioGraph.readWav(out);
		// Output sample i + 1536 must equal input sample i (2048 - 2048 / 4 = 2048 - 512).
		int latency = 2048 - 2048 / 4;
		// The written file may be longer than the input, so only a lower bound is checked.
		assertTrue(result.length >= input.length);
		// The loop stops 1536 samples short so that result[i + latency] stays within the input's
		// span; the tolerance is 2e-3 per sample.
		for (int i = 0; i < input.length - latency; i++)
			assertEquals("sample " + i, input[i], result[i + latency], 2e-3);
	}

	@Test
	public void anMp3FileReads() throws Exception {
		Decklight server = new Decklight();
		FileReader reader = new FileReader();
		reader.setRealTime(false);
		Tap tap = new Tap(22050);
		server.addBouncelet(reader);
		server.addBouncelet(tap);
		server.addConnection(reader.outAudio, tap.inAudio);
		// The MP3 is loaded from the test resources next to this class.
		server.setInput(reader.inFile, getClass().getResource("tone440.mp3"));
		playToStop(server);
		server.dispose();
		// Expects an amplitude of 0.5 at 440 Hz, within 0.05, in a window of the tapped samples.
		assertEquals(0.5, AudioGraph.amplitude(tap.samples, 4096, 8192, 440), 0.05);
	}

	@Test
	public void aMissingFileLogsAnErrorAndStops() throws Exception {
		// A thread-safe list, because the listener writes it and the test thread reads it.
		List<Object> sources = new CopyOnWriteArrayList<>();
		Decklight server = new Decklight();
		server.addGraphListener(new GraphListener() {
			@Override
			public void logMessage(GraphErrorType type, Severity severity, String message, Object source) {
				// Only ServerError messages at Error severity are kept; any other log message is
				// ignored.
				if (type == GraphErrorType.ServerError && severity == Severity.Error)
					sources.add(source);
			}

			@Override
			public void portValueChanged(int bounceletId, int portNum, boolean output, Object value) {
			}
		});
		FileReader reader = new FileReader();
		BlackHole sink = new BlackHole();
		server.addBouncelet(reader);
		server.addBouncelet(sink);
		server.addConnection(reader.outAudio, sink.inAudio);
		// The path does not exist, yet the graph must still reach STOP, or playToStop fails.
		server.setInput(reader.inFile, new File("no-such-file.wav").toURI().toURL());
		playToStop(server);
		server.dispose();
		// Exactly one such error is expected, and its source must be the reader object itself.
		assertEquals(List.of(reader), sources);
	}

	@Test
	public void blockSizeReblocksWithoutLosingOrReorderingSamples() throws Exception {
		// Each sample is i / 32768, so every value is distinct and exact in float. That is why a
		// zero tolerance below can catch a dropped, repeated or swapped sample.
		float[] ramp = new float[20000];
		for (int i = 0; i < ramp.length; i++)
			ramp[i] = i / 32768f;
		Decklight server = new Decklight();
		Feed feed = new Feed(ramp);
		BlockSize blocks = new BlockSize();
		Tap tap = new Tap(16384);
		server.addBouncelet(feed);
		server.addBouncelet(blocks);
		server.addBouncelet(tap);
		server.addConnection(feed.outAudio, blocks.inAudio);
		server.addConnection(blocks.outAudio, tap.inAudio);
		// Re-blocks to 128 samples; 16384 tapped samples are exactly 128 such blocks.
		server.setInput(blocks.inBlockSize, PowerOf2.p128);
		AudioGraph.playUntil(server, () -> tap.count == tap.samples.length);
		// Sample i of the output must be exactly ramp[i], so no samples were added ahead of the
		// ramp.
		for (int i = 0; i < tap.samples.length; i++)
			assertEquals(ramp[i], tap.samples[i], 0f);
	}

	@Test
	public void consumersPullingAtTwoRatesEachGetEveryBlock() throws Exception {
		// 40000 distinct samples of i / 65536, all exact in float.
		float[] ramp = new float[40000];
		for (int i = 0; i < ramp.length; i++)
			ramp[i] = i / 65536f;
		Decklight server = new Decklight();
		Feed feed = new Feed(ramp);
		BlockSize large = new BlockSize();
		BlockSize back = new BlockSize();
		Tap direct = new Tap(16384);
		Tap reblocked = new Tap(16384);
		for (BounceletBase b : new BounceletBase[] { feed, large, back, direct, reblocked })
			server.addBouncelet(b);
		// The second consumer takes four blocks at once every fourth step, and back to the line's
		// block size.
		server.addConnection(feed.outAudio, direct.inAudio);
		// The feed's one output has two consumers: the direct tap and the 4096-sample BlockSize.
		server.addConnection(feed.outAudio, large.inAudio);
		server.addConnection(large.outAudio, back.inAudio);
		server.addConnection(back.outAudio, reblocked.inAudio);
		server.setInput(large.inBlockSize, PowerOf2.p4096);
		// Both taps must fill all 16384 samples. A consumer starved of blocks would keep this from
		// returning.
		AudioGraph.playUntil(server, () -> direct.count == 16384 && reblocked.count == 16384);
		// Both paths must hold the first 16384 ramp samples exactly, so each consumer saw every
		// source block in order.
		for (int i = 0; i < 16384; i++) {
			assertEquals(ramp[i], direct.samples[i], 0f);
			assertEquals(ramp[i], reblocked.samples[i], 0f);
		}
	}

	@Test
	public void siblingOutputsPulledAtTwoRatesTakeOneSourceBlockPerOutputBlock() throws Exception {
		// STNEqualizer's edge extractor feeds a 128-sample path and an 8192-sample path.
		Decklight server = new Decklight();
		// 131072 samples of a 440 Hz tone, twice what the tap collects (65536).
		Feed feed = new Feed(AudioGraph.tones(1 << 17, 440));
		STNEqualizer equalizer = new STNEqualizer();
		Tap tap = new Tap(1 << 16);
		server.addBouncelet(feed);
		server.addBouncelet(equalizer);
		server.addBouncelet(tap);
		// Ports are taken by index, because the equalizer's ports are only reached through its
		// port lists.
		server.addConnection(feed.outAudio, (InputPort) equalizer.getInputPorts().get(0));
		server.addConnection(equalizer.getOutputPorts().get(0), (InputPort) tap.inAudio);
		// After 65536 samples reach the tap, the feed's position must lie within 16 *
		// AudioConfig.blockSize() samples of 65536.
		AudioGraph.playUntil(server, () -> tap.count == tap.samples.length);
		// The source runs ahead by the macro's latency only.
		assertEquals(tap.samples.length, feed.position(), 16 * AudioConfig.blockSize());
	}

	@Test
	public void anIncarnatedSpectrumEffectIsWiredBetweenTheConverters() throws Exception {
		HighFilter target = new HighFilter();
		// Wraps a HighFilter with SkillType.NORMAL, 1024, Hann windows on both sides and 4.
		IncarnatedBouncelet wrapper = new IncarnatedBouncelet(target, SkillType.NORMAL, PowerOf2.p1024, WindowType.Hann,
				WindowType.Hann, PowerOf2.p4);
		assertNotEquals(target.getName(), wrapper.getName());
		// newInstance must give a wrapper around a different HighFilter object, not the one passed
		// in.
		assertTrue(((IncarnatedBouncelet) wrapper.newInstance()).getTarget() != target);

		// 32768 samples holding tones at 300 Hz and 9000 Hz.
		float[] input = AudioGraph.tones(1 << 15, 300, 9000);
		Decklight server = new Decklight();
		Feed feed = new Feed(input);
		Tap tap = new Tap(1 << 15);
		server.addBouncelet(feed);
		server.addBouncelet(wrapper);
		server.addBouncelet(tap);
		InputPort<?> in = wrapper.getInputPorts().get(0);
		server.addConnection(feed.outAudio, (InputPort) in);
		server.addConnection(wrapper.getOutputPorts().get(0), (InputPort) tap.inAudio);
		AudioGraph.playUntil(server, () -> tap.count == tap.samples.length);
		// HighFilter's default strength 1 and depth 10 halve 2048 Hz, so 9000 Hz falls to about a ninth.
		int latency = 1024 - 256;
		// The 300 Hz tone must pass at 0.4, within 0.02.
		assertEquals(0.4, AudioGraph.amplitude(tap.samples, 8192 + latency, 8192, 300), 0.02);
		// Expected 0.4 * 1024 / 9000 ≈ 0.0455 at 9000 Hz, within 0.01.
		assertEquals(0.4 * 1024 / 9000, AudioGraph.amplitude(tap.samples, 8192 + latency, 8192, 9000), 0.01);
	}

	@Test
	public void audioInToAudioOutCopiesTheRecordingThroughTheDeviceStandIn() throws Exception {
		// If either environment variable is unset, new File(null) throws NullPointerException.
		File record = new File(System.getenv("PYROTECHNIX_RECORD"));
		File play = new File(System.getenv("PYROTECHNIX_PLAY"));
		// 44100 samples of a tone mix, 4 bytes each in native order, which the final byte-for-byte
		// check relies on.
		float[] recorded = AudioGraph.tones(2 * 22050, 440, 3000);
		ByteBuffer bytes = ByteBuffer.allocate(recorded.length * 4).order(ByteOrder.nativeOrder());
		for (float s : recorded)
			bytes.putFloat(s);
		java.nio.file.Files.write(record.toPath(), bytes.array());
		// Deleted first, so that the play file's length counts only this run's output.
		play.delete();

		Decklight server = new Decklight();
		AudioIn in = new AudioIn();
		BlockSize blocks = new BlockSize();
		AudioOut out = new AudioOut();
		server.addBouncelet(in);
		server.addBouncelet(blocks);
		server.addBouncelet(out);
		server.addConnection(in.outAudio, blocks.inAudio);
		server.addConnection(blocks.outAudio, out.inAudio);
		// The line runs in 256-sample blocks, with a 0.05 startup input on the output.
		server.setInput(blocks.inBlockSize, PowerOf2.p256);
		server.setInput(out.inStartup, 0.05);
		long start = System.nanoTime();
		// Waits for 44100 * 4 = 176400 bytes to be played.
		AudioGraph.playUntil(server, () -> play.length() >= recorded.length * 4L);
		double seconds = (System.nanoTime() - start) / 1e9;
		// Taking over 0.3 s shows that output was paced rather than written as fast as possible.
		assertTrue("not real time: " + seconds, seconds > 0.3);

		// The first 176400 played bytes must equal the recorded bytes exactly.
		try (RandomAccessFile played = new RandomAccessFile(play, "r")) {
			byte[] data = new byte[recorded.length * 4];
			played.readFully(data);
			assertEquals(ByteBuffer.wrap(bytes.array()), ByteBuffer.wrap(data));
		}
	}
}
