/*
 * Checks single audio effects against simple rules. Some effects run in a Decklight graph fed by
 * AudioGraph's Feed and recorded by a Tap. Others get their inputs written and cycle called
 * directly, with no engine. Graph results are judged by tone amplitudes over a fixed window of the
 * recorded wave, or by exact silence. Spectral effects get small synthetic spectra and are judged
 * by their energy, and the last test runs a clock source ticking every sixth cycle into BPMCalc.
 */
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
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.analysis.BPMCalc;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.effect.base.Volume;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.noise.NoiseReducer;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.charmed.PitchShiftP3;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.rainbow.PitchShiftRainbow;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.tone.Cross;
import org.welrano.decklight.bouncelets.audio.effect.wave.echo.Echo;
import org.welrano.decklight.bouncelets.audio.effect.wave.filter.LowpassFilter;
import org.welrano.decklight.bouncelets.audio.effect.wave.amplitude.NoiseGate;
import org.welrano.decklight.bouncelets.audio.effect.wave.pitch.Detune;
import org.welrano.decklight.bouncelets.audio.effect.wave.stereo.StereoExpand;
import org.welrano.decklight.bouncelets.music.amplitude.Enveloppe;
import org.welrano.decklight.ports.ClockData;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutClock;

/**
 * The filters, the frequency shifter, the pitch shifters, Echo, NoiseGate and StereoExpand on
 * made-up tones; Cross and NoiseReducer on made-up spectra; Enveloppe; BPMCalc on made-up ticks.
 */
public class EffectRulesTest {

	/**
	 * Measurement window: frames 16384 to 24575 of the 32768 the tap keeps, well after playback
	 * starts.
	 */
	private static final int FROM = 16384;
	private static final int LENGTH = 8192;

	/** Plays the tones through the effect (its first input and output) with its settings. */
	private static float[] process(BounceletBase effect, Consumer<Decklight> settings, double... tones) throws Exception {
		// 2^15 frames of tones, the same as the tap's capacity.
		return process(effect, settings, AudioGraph.tones(1 << 15, tones));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static float[] process(BounceletBase effect, Consumer<Decklight> settings, float[] signal) throws Exception {
		Decklight server = new Decklight();
		Feed feed = new Feed(signal);
		Tap tap = new Tap(1 << 15);
		server.addBouncelet(feed);
		server.addBouncelet(effect);
		server.addBouncelet(tap);
		// Wired by position, the effect's first input and first output, so each type's port order
		// decides what is tested.
		server.addConnection(feed.outAudio, (InputPort) effect.getInputPorts().get(0));
		server.addConnection(effect.getOutputPorts().get(0), (InputPort) tap.inAudio);
		settings.accept(server);
		AudioGraph.playUntil(server, () -> tap.count == tap.samples.length);
		return tap.samples;
	}

	/** The frequency of the strongest tone, to 2.5 Hz. */
	private static double peak(float[] x) {
		double best = 0;
		// Scans 20 Hz to 4997.5 Hz in 2.5 Hz steps; a frequency replaces best only when strictly
		// louder, so ties keep the lower one, and best starts at 0, the DC level.
		for (double f = 20; f < 5000; f += 2.5) {
			if (amplitude(x, FROM, LENGTH, f) > amplitude(x, FROM, LENGTH, best))
				best = f;
		}
		return best;
	}

	@Test
	public void lowpassFilterRemovesAHighToneAndKeepsALowOne() throws Exception {
		LowpassFilter filter = new LowpassFilter();
		// Cutoff at 1000 Hz, between a 300 Hz and a 5000 Hz tone.
		float[] out = process(filter, s -> s.setInput(filter.inFrequency, 1000.0), 300, 5000);
		assertEquals(0.4, amplitude(out, FROM, LENGTH, 300), 0.01);
		// 0.004 is one percent of the 0.4 input.
		assertTrue(amplitude(out, FROM, LENGTH, 5000) < 0.004);
	}

	@Test
	public void detuneMovesAToneByItsShift() throws Exception {
		Detune detune = new Detune();
		// A shift of 100 moves the 1000 Hz tone to 1100 Hz at its full 0.4, leaving under 0.01 at
		// 1000 Hz.
		float[] out = process(detune, s -> s.setInput(detune.inShift, 100.0), 1000);
		assertEquals(0.4, amplitude(out, FROM, LENGTH, 1100), 0.02);
		assertTrue(amplitude(out, FROM, LENGTH, 1000) < 0.01);
	}

	@Test
	public void pitchShiftersDoubleAToneAtRatioTwo() throws Exception {
		PitchShiftRainbow rainbow = new PitchShiftRainbow();
		// The ratio port is fetched by position, so its name is checked first; if the ports were
		// reordered the test fails here instead of setting the wrong input.
		InputPort<Double> ratio = (InputPort<Double>) rainbow.getInputPorts().get(1);
		assertEquals("ratio", ratio.getName());
		// 440 Hz at ratio 2 should peak at 880 Hz, within 5 Hz here and within 15 Hz for P3 below.
		assertEquals(880, peak(process(rainbow, s -> s.setInput(ratio, 2.0), 440)), 5);
		PitchShiftP3 p3 = new PitchShiftP3();
		assertEquals(880, peak(process(p3, s -> s.setInput(p3.inRatio, 2.0), 440)), 15);
	}

	@Test
	public void pitchShiftP3KeepsTonesBelowAndAboveItsBands() throws Exception {
		PitchShiftP3 p3 = new PitchShiftP3();
		// Ratio 1 with tones at 25 Hz and 18000 Hz; both must come out at 0.4 within 0.04.
		float[] out = process(p3, s -> s.setInput(p3.inRatio, 1.0), 25, 18000);
		assertEquals(0.4, amplitude(out, FROM, LENGTH, 25), 0.04);
		assertEquals(0.4, amplitude(out, FROM, LENGTH, 18000), 0.04);
	}

	@Test
	public void noiseGateStaysOpenForItsSmoothingAfterTheLevelDrops() throws Exception {
		float[] signal = AudioGraph.tones(1 << 15, 440);
		// At 16384 the tone falls to -68 dB, under the lower threshold.
		for (int i = FROM; i < signal.length; i++)
			signal[i] *= 0.001f;
		// No settings, so the gate runs with its default thresholds and smoothing.
		float[] out = process(new NoiseGate(), s -> {
		}, signal);
		// The 0.1 s average holds it open 50 ms on and has let it close 0.2 s on.
		assertEquals(0.0004, amplitude(out, FROM + 2205, 1024, 440), 0.0001);
		assertEquals(0, amplitude(out, FROM + 8820, 4096, 440), 0);
	}

	@Test
	public void stereoExpandPassesAMonoWaveThrough() throws Exception {
		// A mono 440 Hz tone must come out of the first output at 0.4 within 0.001.
		assertEquals(0.4, amplitude(process(new StereoExpand(), s -> {
		}, 440), FROM, LENGTH, 440), 0.001);
	}

	@Test
	public void volumeZeroGivesSilence() throws Exception {
		Volume volume = new Volume();
		float[] out = process(volume, s -> s.setInput(volume.inVolume, 0.0), 440);
		// Every recorded sample, not only the measurement window, must be exactly 0.
		for (float sample : out)
			assertEquals(0f, sample, 0f);
	}

	@Test
	public void echoWithSourceLevelZeroAndNoTapsIsSilent() throws Exception {
		Echo echo = new Echo();
		// Only the source level is set; the taps keep their defaults.
		float[] out = process(echo, s -> s.setInput(echo.inSourceLevel, 0.0), 440);
		for (float sample : out)
			assertEquals(0f, sample, 0f);
	}

	@Test
	public void enveloppeWithoutAttackStartsAtFullLevel() {
		Enveloppe enveloppe = new Enveloppe();
		// No Decklight: the input is written and cycle is run by hand, then the curve on the
		// output is read.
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
		// Scales 0.1 and 0.3 make the first input the lower-energy one, so the output energy must
		// match it within a relative 1e-4.
		SpectrumData small = spectrum(0.1f, 0.5f);
		cross.inAudio1.write(small);
		cross.inAudio2.write(spectrum(0.3f, -1f));
		cross.cycle();
		assertEquals(energy(small), energy(cross.outAudio.get()), 1e-4 * energy(small));
		// Both inputs ten times smaller on the same Cross instance, so the expected energy falls
		// to a hundredth of the first case.
		cross.inAudio1.write(spectrum(0.01f, 0.5f));
		cross.inAudio2.write(spectrum(0.03f, -1f));
		cross.cycle();
		assertEquals(energy(small) / 100, energy(cross.outAudio.get()), 1e-6 * energy(small));
	}

	@Test
	public void noiseReducerInReversePassesQuietBinsAsTheyAre() {
		NoiseReducer reducer = new NoiseReducer();
		// Reverse mode gets a nonzero spectrum first, then an all-zero one, whose output must have
		// zero energy.
		reducer.inReverse.write(true);
		reducer.inSpectrum.write(spectrum(0.1f, 0.5f));
		reducer.cycle();
		reducer.inSpectrum.write(spectrum(0f, 0f));
		reducer.cycle();
		assertEquals(0, energy(reducer.outSpectrum.get()), 0);
	}

	/** Writes a tick every 6 blocks, about 430 per minute. */
	static class Ticks extends Bouncelet {
		public OutClock outClock = new OutClock("clock", "Ticks");
		volatile int cycles;

		Ticks() {
			super("test.ticks", "Ticks at a fixed rate");
		}

		@Override
		public void cycle() {
			// Cleared each cycle, so the clock is marked modified only in the cycle that writes a
			// tick.
			outClock.setModified(false);
			// Every sixth cycle writes a tick stamped with the current graph time.
			if (++cycles % 6 == 0)
				outClock.write(new ClockData(getTime(), 0));
		}
	}

	@Test
	public void bpmCalcKeepsItsEstimateUnderTheMaxBpm() throws Exception {
		Decklight server = new Decklight();
		Ticks ticks = new Ticks();
		BPMCalc calc = new BPMCalc();
		server.addBouncelet(ticks);
		server.addBouncelet(calc);
		server.addConnection(ticks.outClock, calc.inClock);
		// More than 60 cycles means at least ten ticks have reached BPMCalc.
		AudioGraph.playUntil(server, () -> ticks.cycles > 60);
		// The speed times 60 must be exactly 160 BPM, with no tolerance.
		assertEquals(160, calc.outBPM.get().getSpeed() * 60, 0);
	}
}
