/*
 * For each of the 19 chooser effects, a fresh Engine plays the voice file through the effect in
 * FILE mode, and the played output is checked. Then every slider and combo box on the effect's
 * panel is moved to its end and the output is checked again. A non-finite sample fails at once.
 * Silence and logged errors are collected across all effects and compared with an empty list at
 * the end, so one run lists every failing effect. The shared file reader is dropped before each
 * effect and after the loop.
 */
package org.welrano.pitchbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.welrano.pitchbox.PitchBoxRig.RATE;
import static org.welrano.pitchbox.PitchBoxRig.played;
import static org.welrano.pitchbox.PitchBoxRig.playedBytes;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSlider;

import org.junit.BeforeClass;
import org.junit.Test;
import org.welrano.decklight.GraphErrorType;
import org.welrano.decklight.GraphListener;
import org.welrano.pitchbox.effects.BeatFilter;
import org.welrano.pitchbox.effects.Detune;
import org.welrano.pitchbox.effects.Distort;
import org.welrano.pitchbox.effects.Echo;
import org.welrano.pitchbox.effects.Flanger;
import org.welrano.pitchbox.effects.GhostDance;
import org.welrano.pitchbox.effects.GraphicEq;
import org.welrano.pitchbox.effects.Miserablize;
import org.welrano.pitchbox.effects.Normal;
import org.welrano.pitchbox.effects.OctaveShifter;
import org.welrano.pitchbox.effects.PitchScrew;
import org.welrano.pitchbox.effects.PitchShift;
import org.welrano.pitchbox.effects.Robotize;
import org.welrano.pitchbox.effects.SoundEffect;
import org.welrano.pitchbox.effects.SoundEffect.SourceMode;
import org.welrano.pitchbox.effects.StnEqualizer;
import org.welrano.pitchbox.effects.Thor;
import org.welrano.pitchbox.effects.Vocoder;
import org.welrano.pitchbox.effects.Water;
import org.welrano.pitchbox.effects.Whisperize;
import org.welrano.pitchbox.effects.Zombify;
import org.welrano.utils.Severity;

/**
 * The 19 effects of the chooser, built through Engine and SoundEffect as EffectChooserPanel joins
 * them, playing a made-up file through the device stand-in; then with every control moved.
 */
public class EffectsTest {

	private static final List<Class<? extends SoundEffect>> EFFECTS = List.of(Normal.class, Echo.class, Flanger.class,
			PitchShift.class, Whisperize.class, Robotize.class, GraphicEq.class, Detune.class, GhostDance.class,
			Miserablize.class, BeatFilter.class, Thor.class, Distort.class, Water.class, StnEqualizer.class,
			OctaveShifter.class, Zombify.class, Vocoder.class, PitchScrew.class);

	private static File voice;

	/** A voice-like sound: 150 Hz with harmonics, a syllable rhythm and noisy onsets. */
	@BeforeClass
	public static void setUp() throws Exception {
		PitchBoxRig.setUp();
		// Four seconds at RATE.
		float[] s = new float[4 * RATE];
		for (int i = 0; i < s.length; i++) {
			double t = (double) i / RATE;
			// The pitch wobbles ±3 % around 150 Hz, five times a second.
			double f0 = 150 * (1 + 0.03 * Math.sin(2 * Math.PI * 5 * t));
			double v = 0;
			// Twelve harmonics with amplitude 1/h.
			for (int h = 1; h <= 12; h++)
				v += Math.sin(2 * Math.PI * f0 * h * t) / h;
			// An envelope swinging between 0 and 1 four times a second.
			double syllable = 0.5 + 0.5 * Math.sin(2 * Math.PI * 4 * t);
			// The first 800 samples of each quarter second (11025 samples) get noise in [-0.5,
			// 0.5).
			double onset = (i % (RATE / 4)) < 800 ? Math.random() - 0.5 : 0;
			s[i] = (float) (0.25 * v * syllable + 0.3 * onset);
		}
		voice = PitchBoxRig.wav(s);
	}

	@Test
	public void everyEffectPlaysFiniteSoundAndKeepsPlayingWithEveryControlMoved() throws Exception {
		List<String> failures = new ArrayList<>();
		for (Class<? extends SoundEffect> type : EFFECTS) {
			List<String> errors = new CopyOnWriteArrayList<>();
			// Makes this effect's file reader start at the beginning of the voice file.
			PitchBoxRig.dropSharedReader();
			Engine engine = new Engine();
			engine.setFile(voice);
			// The file is set before init, as in the other engine setups.
			engine.init();
			engine.setGraphListener(new GraphListener() {
				@Override
				public void portValueChanged(int bounceletId, int portNum, boolean output, Object value) {
				}

				@Override
				public void logMessage(GraphErrorType errorType, Severity severity, String message, Object source) {
					if (severity == Severity.Error || severity == Severity.Catastroph)
						errors.add(message);
				}
			});
			// Each effect class needs a public no-argument constructor.
			SoundEffect effect = type.getDeclaredConstructor().newInstance();
			// Mode, engine and GUI are set up in this order, before the graph is committed and
			// played.
			effect.initMode(SourceMode.FILE);
			effect.initEngine(engine);
			JPanel panel = new JPanel();
			effect.initGui(engine, panel);
			engine.commitAndPlay();
			// Measures from the play file's current length, skipping 8192 stereo frames and
			// checking the next 8192.
			check(type.getSimpleName(), played(playedBytes(), 8192, 8192, 2), failures);

			// sliders to their top, combos to their last entry (the "Mode"/"Type" ones rebuild)
			for (Component c : panel.getComponents()) {
				// Only the panel's direct children are moved; nested components are left alone.
				if (c instanceof JSlider)
					((JSlider) c).setValue(((JSlider) c).getMaximum());
				else if (c instanceof JComboBox)
					((JComboBox<?>) c).setSelectedIndex(((JComboBox<?>) c).getItemCount() - 1);
			}
			check(type.getSimpleName() + " with its controls moved", played(playedBytes(), 8192, 8192, 2), failures);

			// Teardown: the effect is flushed first, then the engine is stopped and flushed.
			effect.flush(engine);
			engine.stop();
			engine.flush();
			// Only the first logged error of each effect is reported.
			if (!errors.isEmpty())
				failures.add(type.getSimpleName() + ": " + errors.get(0));
		}
		PitchBoxRig.dropSharedReader();
		assertEquals(List.of(), failures);
	}

	/**
	 * A non-finite sample fails the test immediately. Silence, meaning an RMS of the left channel
	 * below 1e-3, is only added to failures.
	 */
	private static void check(String what, float[][] out, List<String> failures) {
		for (float[] channel : out) {
			for (float v : channel)
				assertTrue(what + ": not finite", Float.isFinite(v));
		}
		double rms = PitchBoxRig.rms(out[0]);
		if (rms < 1e-3)
			failures.add(what + ": silent (rms " + rms + ")");
	}
}
