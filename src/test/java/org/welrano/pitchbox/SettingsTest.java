/*
 * Checks that Settings survive a save and reload, that effects raise the block size above the
 * chosen minimum, that channel settings route recorded channels to played ones, and that
 * TableLayout places cells beside a tall component. Every test runs against PitchBoxRig, which is
 * set up again before and after each test. The reload test clears the private Settings singleton
 * by reflection so the next instance() call builds a fresh object. The channel test records tones
 * into the rig, plays them through Normal and measures each played channel's level at each tone's
 * frequency.
 */
package org.welrano.pitchbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.welrano.pitchbox.PitchBoxRig.RATE;
import static org.welrano.pitchbox.PitchBoxRig.amplitude;
import static org.welrano.pitchbox.PitchBoxRig.played;
import static org.welrano.pitchbox.PitchBoxRig.playedBytes;
import static org.welrano.pitchbox.PitchBoxRig.tone;

import java.awt.GridBagConstraints;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.SampleRate;
import org.welrano.pitchbox.effects.Echo;
import org.welrano.pitchbox.effects.Miserablize;
import org.welrano.pitchbox.effects.Normal;
import org.welrano.pitchbox.effects.PitchScrew;
import org.welrano.pitchbox.effects.SoundEffect;
import org.welrano.pitchbox.effects.SoundEffect.SourceMode;
import org.welrano.pitchbox.utils.TableLayout;

/**
 * The settings: saved to and loaded from the preferences, and the rules the graphs rest on (block
 * size choice, channel modes and first channels on the device stand-in), and the TableLayout the
 * dialog is laid out with.
 */
public class SettingsTest {

	/**
	 * Every expected played amplitude is scaled by this factor of about 0.7071, so a recorded
	 * level of 0.5 is expected at about 0.354.
	 */
	private static final double OUT = Math.sqrt(0.5);
	/**
	 * Two tones told apart by both frequency and level: 440 Hz at 0.5 and 660 Hz at 0.25.
	 */
	private final float[] a440 = tone(RATE, 440, 0.5);
	private final float[] a660 = tone(RATE, 660, 0.25);

	@Before
	public void setUp() {
		PitchBoxRig.setUp();
	}

	@After
	public void tearDown() {
		// Runs the same setup on teardown, so each test ends in the state a fresh setup gives.
		PitchBoxRig.setUp();
	}

	@Test
	public void savedSettingsAreLoadedBackAndTheBufferSizeIndexIsLog2Minus4() throws Exception {
		// Snapshots every key of the user preference node, because save() below writes to the same
		// node and the finally block puts these values back.
		Preferences prefs = Preferences.userNodeForPackage(PitchBox.class);
		Map<String, String> old = new HashMap<>();
		for (String key : prefs.keys())
			old.put(key, prefs.get(key, null));
		// The private static singleton field; setting it to null makes the next
		// Settings.instance() build a new object, whose values must then come from what save()
		// stored.
		Field instance = Settings.class.getDeclaredField("instance");
		instance.setAccessible(true);
		try {
			Settings s = Settings.instance();
			s.setMinBlockSize(PowerOf2.p256);
			s.setSampleRate(SampleRate.r48000);
			s.setNbBuffers(5);
			s.setNumChans(2);
			s.setProcessMono(true);
			s.setRecordDeviceNum(2);
			s.setFirstRecordChanIndex(1);
			s.setPlayDeviceNum(3);
			s.setFirstPlayChanIndex(4);
			s.save();

			// Drops the cached object so t cannot be the same instance as s.
			instance.set(null, null);
			Settings t = Settings.instance();
			assertEquals(PowerOf2.p256, t.getMinBlockSize());
			assertEquals(SampleRate.r48000, t.getSampleRate());
			assertEquals(5, t.getNbBuffers());
			assertEquals(2, t.getNumChans());
			assertTrue(t.isProcessMono());
			assertEquals(2, t.getRecordDeviceNum());
			assertEquals(1, t.getFirstRecordChanIndex());
			assertEquals(3, t.getPlayDeviceNum());
			assertEquals(4, t.getFirstPlayChanIndex());
		} finally {
			// Clears this test's values, puts back the snapshot and flushes it to the backing
			// store, then drops the singleton again so later code reloads the restored
			// preferences.
			prefs.clear();
			for (Map.Entry<String, String> e : old.entrySet())
				prefs.put(e.getKey(), e.getValue());
			prefs.flush();
			instance.set(null, null);
		}
		// the dialog's "Buffer size" entries 16..8192: saved as PowerOf2.values()[index + 4], shown at getLog2() - 4
		for (int index = 0; index < 10; index++) {
			// The enum's ordinal equals its log2: index 0 gives values()[4], which is 16, and
			// index 9 gives values()[13], which is 16 << 9 = 8192.
			assertEquals(16 << index, PowerOf2.values()[index + 4].intValue());
			// For example, 1024 is 2^10, and 10 - 4 gives dialog index 6.
			assertEquals(index, PowerOf2.fromInt(16 << index).getLog2() - 4);
		}
	}

	@Test
	public void theBlockSizeIsTheLargerOfTheMinimumAndTheEffectsRequest() throws Exception {
		// The larger value wins. Echo lifts a minimum of 64 to 256 but leaves 1024 as it is.
		// Normal asks for nothing above 64. PitchScrew asks for 256 with audio in and 1024 with a
		// file.
		assertEquals(256, blockSize(PowerOf2.p64, new Echo(), SourceMode.AUDIO_IN));
		assertEquals(1024, blockSize(PowerOf2.p1024, new Echo(), SourceMode.AUDIO_IN));
		assertEquals(64, blockSize(PowerOf2.p64, new Normal(), SourceMode.AUDIO_IN));
		assertEquals(32, blockSize(PowerOf2.p16, new Miserablize(), SourceMode.AUDIO_IN));
		assertEquals(256, blockSize(PowerOf2.p16, new PitchScrew(), SourceMode.AUDIO_IN));
		assertEquals(1024, blockSize(PowerOf2.p16, new PitchScrew(), SourceMode.FILE));
	}

	/**
	 * The order is: set the minimum, build and init a new engine, give the effect its source mode
	 * before its engine, then flush. The global AudioConfig block size is read only after the
	 * flush.
	 */
	private static int blockSize(PowerOf2 min, SoundEffect effect, SourceMode mode) {
		Settings.instance().setMinBlockSize(min);
		Engine engine = new Engine();
		engine.init();
		effect.initMode(mode);
		effect.initEngine(engine);
		engine.flush();
		return AudioConfig.blockSize();
	}

	@Test
	public void channelModesAndFirstChannelsMapTheDeviceChannels() throws Exception {
		Settings s = Settings.instance();
		s.setNumChans(1);
		PitchBoxRig.record(a440);
		float[][] out = playNormal(1);
		// One channel recorded at 0.5 and played back unchanged, so the expected level is 0.5 *
		// OUT.
		assertEquals(0.5 * OUT, amplitude(out[0], 440), 0.01);

		// Mixed Mono: both recorded channels averaged, then played on both
		s.setNumChans(2);
		s.setProcessMono(true);
		PitchBoxRig.record(a440, a660);
		out = playNormal(2);
		for (float[] channel : out) {
			// Averaging two channels halves each tone: 440 Hz drops from 0.5 to 0.25 and 660 Hz
			// from 0.25 to 0.125, each then times OUT.
			assertEquals(0.25 * OUT, amplitude(channel, 440), 0.01);
			assertEquals(0.125 * OUT, amplitude(channel, 660), 0.01);
		}

		// first record channel 1 of 3
		s.setProcessMono(false);
		s.setFirstRecordChanIndex(1);
		// Three recorded channels: 880, 440 and 660 Hz. Starting at index 1 with two channels
		// takes 440 and 660 onto outputs 0 and 1 and leaves 880 out, as the check at 147 confirms.
		PitchBoxRig.record(tone(RATE, 880, 0.5), a440, a660);
		out = playNormal(2);
		assertEquals(0.5 * OUT, amplitude(out[0], 440), 0.01);
		assertEquals(0.25 * OUT, amplitude(out[1], 660), 0.01);
		assertEquals(0, amplitude(out[0], 880), 0.01);

		// first play channel 2: two silent channels before the two played ones
		s.setFirstRecordChanIndex(0);
		s.setFirstPlayChanIndex(2);
		PitchBoxRig.record(a440, a660);
		// Four played channels: the first play channel index of 2 leaves outputs 0 and 1 silent,
		// while the two processed channels land on 2 and 3.
		out = playNormal(4);
		assertEquals(0, PitchBoxRig.rms(out[0]), 1e-6);
		assertEquals(0, PitchBoxRig.rms(out[1]), 1e-6);
		assertEquals(0.5 * OUT, amplitude(out[2], 440), 0.01);
		assertEquals(0.25 * OUT, amplitude(out[3], 660), 0.01);
	}

	/** Normal with audio in, as the chooser builds it; returns what the stand-in played. */
	private static float[][] playNormal(int chans) throws Exception {
		Engine engine = new Engine();
		// Audio in is switched on before init, and the effect gets its mode before its engine, the
		// same order blockSize() uses.
		engine.setAudioInActive(true);
		engine.init();
		Normal normal = new Normal();
		normal.initMode(SourceMode.AUDIO_IN);
		normal.initEngine(engine);
		engine.commitAndPlay();
		float[][] out = played(playedBytes(), 16384, 8192, chans);
		// Stops and flushes the engine, then waits 100 ms before the caller builds the next
		// engine.
		engine.stop();
		engine.flush();
		Thread.sleep(100);
		return out;
	}

	@Test
	public void tableLayoutSkipsCellsOfATallComponentAfterALayout() {
		// Two columns. The tall label fills column 0 for rows 0 to 3, b and c take column 1 at
		// rows 0 and 1, and d takes row 2, leaving e at column 1, row 3.
		TableLayout layout = new TableLayout(2);
		JPanel panel = new JPanel(layout);
		GridBagConstraints tall = new GridBagConstraints();
		tall.gridheight = 4;
		panel.add(new JLabel("tall"), tall);
		panel.add(new JLabel("b"));
		panel.add(new JLabel("c"));
		// As a resize or a new layout does.
		panel.invalidate();
		panel.add(new JLabel("d"));
		JLabel last = new JLabel("e");
		panel.add(last);
		// Column 0 is taken down to row 3, so e goes beside it.
		GridBagConstraints placed = layout.getConstraints(last);
		assertEquals(1, placed.gridx);
		assertEquals(3, placed.gridy);
	}
}
