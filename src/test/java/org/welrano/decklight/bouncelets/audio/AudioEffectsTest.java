/*
 * Drives single wave or spectrum effects inside a Decklight fed by AudioGraph's Feed and recorded
 * by its Tap. The recorded samples are then checked exactly or by the amplitude of a tone.
 * throughSpectrum places a spectrum effect between a window splitter and forward FFT on one side
 * and an inverse FFT and window merge on the other. The last test counts state rebuilds of a
 * pass-through AudioStateWaveBouncelet as the same bouncelets move to a new Decklight with another
 * channel count.
 */
package org.welrano.decklight.bouncelets.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.welrano.decklight.bouncelets.audio.AudioGraph.amplitude;

import java.util.function.Consumer;

import org.junit.Test;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.Decklight;
import org.welrano.decklight.bouncelets.audio.AudioGraph.Feed;
import org.welrano.decklight.bouncelets.audio.AudioGraph.Tap;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.AudioStateWaveBouncelet;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.convert.format.advanced.BackSTFT;
import org.welrano.decklight.bouncelets.audio.convert.format.advanced.BackwardFFT;
import org.welrano.decklight.bouncelets.audio.convert.format.advanced.ForwSTFT;
import org.welrano.decklight.bouncelets.audio.convert.format.advanced.ForwardFFT;
import org.welrano.decklight.bouncelets.audio.convert.format.advanced.MergeWindows;
import org.welrano.decklight.bouncelets.audio.convert.format.advanced.SplitWindows;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.amplitude.SinNoise;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.filter.HighFilter;
import org.welrano.decklight.bouncelets.audio.effect.wave.time.Delay;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;

/**
 * Wave and spectrum effects driven through Decklight on made-up signals.
 */
public class AudioEffectsTest {

	@Test
	public void delayShiftsTheWaveByItsDelay() throws Exception {
		// A single 1 at frame 10 in otherwise silent input.
		float[] impulse = new float[4096];
		impulse[10] = 1;
		Decklight server = new Decklight();
		Feed feed = new Feed(impulse);
		Delay delay = new Delay();
		// Twice the impulse length, so the tap also records silence the feed plays after its
		// signal.
		Tap tap = new Tap(8192);
		for (Bouncelet b : new Bouncelet[] { feed, delay, tap })
			server.addBouncelet(b);
		server.addConnection(feed.outAudio, delay.inAudio);
		server.addConnection(delay.outAudio, tap.inAudio);
		// The delay is set in seconds: 300 frames divided by the sample rate.
		server.setInput(delay.inDelay, 300.0 / AudioConfig.getSampleRate());
		AudioGraph.playUntil(server, () -> tap.count == tap.samples.length);
		// Every sample must be exactly 0 except frame 310, the impulse at 10 moved by 300 frames.
		for (int i = 0; i < tap.samples.length; i++)
			assertEquals("sample " + i, i == 310 ? 1f : 0f, tap.samples[i], 0f);
	}

	/**
	 * Feed (the tones) -> windows -> FFT -> the effect, from its input to its output -> inverse FFT ->
	 * overlap-add -> tap, with its settings.
	 */
	private static float[] throughSpectrum(Bouncelet effect, InSpectrum in, OutSpectrum out, Consumer<Decklight> settings,
			double... tones) throws Exception {
		Decklight server = new Decklight();
		// 2^16 frames of summed tones, twice the 2^15 frames the tap keeps.
		Feed feed = new Feed(AudioGraph.tones(1 << 16, tones));
		SplitWindows split = new SplitWindows(PowerOf2.p2048);
		ForwardFFT forward = new ForwardFFT();
		BackwardFFT backward = new BackwardFFT();
		MergeWindows merge = new MergeWindows();
		Tap tap = new Tap(1 << 15);
		for (Bouncelet b : new Bouncelet[] { feed, split, forward, effect, backward, merge, tap })
			server.addBouncelet(b);
		server.addConnection(feed.outAudio, split.inAudio);
		server.addConnection(split.outAudio, forward.inAudio);
		server.addConnection(forward.outAudio, in);
		server.addConnection(out, backward.inSpectrum);
		server.addConnection(backward.outAudio, merge.inAudio);
		server.addConnection(merge.outAudio, tap.inAudio);
		// Settings run after the wiring and before playUntil starts playback.
		settings.accept(server);
		AudioGraph.playUntil(server, () -> tap.count == tap.samples.length);
		return tap.samples;
	}

	private static float[] highFilter(double strength) throws Exception {
		HighFilter filter = new HighFilter();
		// Tones at 300 and 8000 Hz, each of amplitude 0.4 from AudioGraph.tones.
		return throughSpectrum(filter, filter.inData, filter.outData, s -> s.setInput(filter.inStrength, strength), 300, 8000);
	}

	@Test
	public void spectrumHighFilterRemovesTheHighToneAsStrongAsItsStrengthSays() throws Exception {
		float[] flat = highFilter(0);
		// Measured over frames 16384 to 24575; at strength 0 both tones keep their 0.4 within
		// 0.02.
		assertEquals(0.4, amplitude(flat, 16384, 8192, 300), 0.02);
		assertEquals(0.4, amplitude(flat, 16384, 8192, 8000), 0.02);
		float[] steep = highFilter(4);
		assertEquals(0.4, amplitude(steep, 16384, 8192, 300), 0.02);
		// At strength 4 the low tone is unchanged while the high one falls below 0.001, a quarter
		// of a percent of its input.
		assertTrue(amplitude(steep, 16384, 8192, 8000) < 0.001);
	}

	@Test
	public void backStftWithoutOverlapStillSounds() throws Exception {
		Decklight server = new Decklight();
		Feed feed = new Feed(AudioGraph.tones(1 << 16, 440));
		ForwSTFT forward = new ForwSTFT();
		BackSTFT backward = new BackSTFT();
		Tap tap = new Tap(1 << 15);
		for (Bouncelet b : new Bouncelet[] { feed, forward, backward, tap })
			server.addBouncelet(b);
		server.addConnection(feed.outAudio, forward.inAudio);
		server.addConnection(forward.outSpectrum, backward.inSpectrum);
		server.addConnection(backward.outAudio, tap.inAudio);
		// A block as long as the engine's block: overlapping 1, no tail to add.
		server.setInput(forward.inBlockSize, PowerOf2.fromInt(AudioConfig.blockSize()));
		AudioGraph.playUntil(server, () -> tap.count == tap.samples.length);
		// Only asks that the 440 Hz tone comes through above 0.1, not that its level is kept.
		assertTrue(amplitude(tap.samples, 16384, 8192, 440) > 0.1);
	}

	@Test
	public void sinNoiseWithManyWideBandsKeepsTheTone() throws Exception {
		SinNoise sinNoise = new SinNoise();
		// 51 bounds at least 21 bins apart need 1071 bins, more than the 1025 there are.
		float[] out = throughSpectrum(sinNoise, sinNoise.inAudio, sinNoise.outMelody, s -> {
			s.setInput(sinNoise.inBands, 50);
			s.setInput(sinNoise.inMinSpan, 21);
		}, 1000);
		// The 1000 Hz tone must come out at its input level of 0.4 even with band settings that
		// cannot all be met.
		assertEquals(0.4, amplitude(out, 16384, 8192, 1000), 0.02);
	}

	/** Counts its state rebuilds. */
	static class Pass extends AudioStateWaveBouncelet<Object> {
		public InAudio inAudio = new InAudio("in", "in");
		public OutAudio outAudio = new OutAudio("out", "out");
		/**
		 * Volatile, as the engine's cycles write it and the test thread reads it.
		 */
		volatile int rebuilds;

		Pass() {
			super("test.pass", "Copies its input");
		}

		@Override
		public boolean checkForChanges() {
			// Reports no changes, so the rebuilds counted are only those the base class makes on
			// its own.
			return false;
		}

		@Override
		protected Object[] createStates(int nbChans) {
			// Counts each call; the array has one null slot per channel, which process receives as
			// its state and ignores.
			rebuilds++;
			return new Object[nbChans];
		}

		@Override
		public void process(Object state, float[] input, float[] output) {
			// Copies input.length values, so output must be at least as long as input.
			System.arraycopy(input, 0, output, 0, input.length);
		}
	}

	@Test
	public void statesAreRebuiltOnAChannelCountChangeAndKeptOtherwise() throws Exception {
		Decklight server = new Decklight();
		// An empty signal makes the feed play silence from the start; only block flow and channel
		// count matter here.
		Feed feed = new Feed(new float[0]);
		Pass pass = new Pass();
		Tap tap = new Tap(1 << 16);
		for (Bouncelet b : new Bouncelet[] { feed, pass, tap })
			server.addBouncelet(b);
		server.addConnection(feed.outAudio, pass.inAudio);
		server.addConnection(pass.outAudio, tap.inAudio);
		// More than eight blocks with the default single channel must have built the states
		// exactly once.
		AudioGraph.playUntil(server, () -> tap.count > 8 * AudioConfig.blockSize());
		assertEquals(1, pass.rebuilds);

		// The same three bouncelets join a new Decklight; the tap's count carries over from the
		// first run, which is why the wait below uses a higher 16-block threshold and also checks
		// tap.channels.
		server = new Decklight();
		server.addBouncelet(feed);
		server.addBouncelet(pass);
		server.addBouncelet(tap);
		server.addConnection(feed.outAudio, pass.inAudio);
		server.addConnection(pass.outAudio, tap.inAudio);
		// Going from one channel to two must cause exactly one more rebuild, for a total of 2.
		feed.channels = 2;
		AudioGraph.playUntil(server, () -> tap.channels == 2 && tap.count > 16 * AudioConfig.blockSize());
		assertEquals(2, pass.rebuilds);
	}
}
