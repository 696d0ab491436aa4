package org.welrano.decklight.bouncelets.audio.effect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.welrano.decklight.bouncelets.audio.AudioGraph.amplitude;

import java.util.function.Consumer;

import org.junit.Test;
import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.Decklight;
import org.welrano.decklight.bouncelets.audio.AudioGraph;
import org.welrano.decklight.bouncelets.audio.AudioGraph.Feed;
import org.welrano.decklight.bouncelets.audio.AudioGraph.Tap;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.effect.base.Volume;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.charmed.PitchShiftP3;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.rainbow.PitchShiftRainbow;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.tone.Cross;
import org.welrano.decklight.bouncelets.audio.effect.wave.echo.Echo;
import org.welrano.decklight.bouncelets.audio.effect.wave.filter.LowpassFilter;
import org.welrano.decklight.bouncelets.audio.effect.wave.pitch.Detune;
import org.welrano.decklight.bouncelets.music.amplitude.Enveloppe;
import org.welrano.decklight.ports.InputPort;

/**
 * The filters, the frequency shifter, the pitch shifters and Echo on made-up tones; Cross on made-up
 * spectra; Enveloppe.
 */
public class EffectRulesTest {

	private static final int FROM = 16384;
	private static final int LENGTH = 8192;

	/** Plays the tones through the effect (its first input and output) with its settings. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static float[] process(BounceletBase effect, Consumer<Decklight> settings, double... tones) throws Exception {
		Decklight server = new Decklight();
		Feed feed = new Feed(AudioGraph.tones(1 << 15, tones));
		Tap tap = new Tap(1 << 15);
		server.addBouncelet(feed);
		server.addBouncelet(effect);
		server.addBouncelet(tap);
		server.addConnection(feed.outAudio, (InputPort) effect.getInputPorts().get(0));
		server.addConnection(effect.getOutputPorts().get(0), (InputPort) tap.inAudio);
		settings.accept(server);
		AudioGraph.playUntil(server, () -> tap.count == tap.samples.length);
		return tap.samples;
	}

	/** The frequency of the strongest tone, to 2.5 Hz. */
	private static double peak(float[] x) {
		double best = 0;
		for (double f = 20; f < 5000; f += 2.5) {
			if (amplitude(x, FROM, LENGTH, f) > amplitude(x, FROM, LENGTH, best))
				best = f;
		}
		return best;
	}

	@Test
	public void lowpassFilterRemovesAHighToneAndKeepsALowOne() throws Exception {
		LowpassFilter filter = new LowpassFilter();
		float[] out = process(filter, s -> s.setInput(filter.inFrequency, 1000.0), 300, 5000);
		assertEquals(0.4, amplitude(out, FROM, LENGTH, 300), 0.01);
		assertTrue(amplitude(out, FROM, LENGTH, 5000) < 0.004);
	}

	@Test
	public void detuneMovesAToneByItsShift() throws Exception {
		Detune detune = new Detune();
		float[] out = process(detune, s -> s.setInput(detune.inShift, 100.0), 1000);
		assertEquals(0.4, amplitude(out, FROM, LENGTH, 1100), 0.02);
		assertTrue(amplitude(out, FROM, LENGTH, 1000) < 0.01);
	}

	@Test
	public void pitchShiftersDoubleAToneAtRatioTwo() throws Exception {
		PitchShiftRainbow rainbow = new PitchShiftRainbow();
		InputPort<Double> ratio = (InputPort<Double>) rainbow.getInputPorts().get(1);
		assertEquals("ratio", ratio.getName());
		assertEquals(880, peak(process(rainbow, s -> s.setInput(ratio, 2.0), 440)), 5);
		PitchShiftP3 p3 = new PitchShiftP3();
		assertEquals(880, peak(process(p3, s -> s.setInput(p3.inRatio, 2.0), 440)), 15);
	}

	@Test
	public void volumeZeroGivesSilence() throws Exception {
		Volume volume = new Volume();
		float[] out = process(volume, s -> s.setInput(volume.inVolume, 0.0), 440);
		for (float sample : out)
			assertEquals(0f, sample, 0f);
	}

	@Test
	public void echoWithSourceLevelZeroAndNoTapsIsSilent() throws Exception {
		Echo echo = new Echo();
		float[] out = process(echo, s -> s.setInput(echo.inSourceLevel, 0.0), 440);
		for (float sample : out)
			assertEquals(0f, sample, 0f);
	}

	@Test
	public void enveloppeWithoutAttackStartsAtFullLevel() {
		Enveloppe enveloppe = new Enveloppe();
		enveloppe.inAttack.write(0.0);
		enveloppe.cycle();
		assertEquals(1.0, enveloppe.outAmCurve.get().getAmplitude(-1, 0.0), 0.0);
	}

	/** A mono spectrum of 64 bins, bin i at (scale * (i % 5 + 1), scale * phase). */
	private static SpectrumData spectrum(float scale, float phase) {
		SpectrumData spectrum = new SpectrumData(1, 64, 1, null);
		for (int i = 0; i < 64; i++)
			spectrum.data[0][i].set(scale * (i % 5 + 1), scale * phase);
		return spectrum;
	}

	private static double energy(SpectrumData spectrum) {
		double sum = 0;
		for (int i = 0; i < spectrum.nbBins; i++)
			sum += spectrum.data[0][i].powerMag();
		return sum;
	}

	/** Cross with preserve keeps the smaller input energy, so its level follows the inputs. */
	@Test
	public void crossPreserveKeepsTheSmallerInputEnergy() {
		Cross cross = new Cross();
		SpectrumData small = spectrum(0.1f, 0.5f);
		cross.inAudio1.write(small);
		cross.inAudio2.write(spectrum(0.3f, -1f));
		cross.cycle();
		assertEquals(energy(small), energy(cross.outAudio.get()), 1e-4 * energy(small));
		cross.inAudio1.write(spectrum(0.01f, 0.5f));
		cross.inAudio2.write(spectrum(0.03f, -1f));
		cross.cycle();
		assertEquals(energy(small) / 100, energy(cross.outAudio.get()), 1e-6 * energy(small));
	}
}
