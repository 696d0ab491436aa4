/*
 * Holds the audio configuration in one lazily created instance: block size, sample rate, buffer
 * count, device and first-channel numbers, channel count and mono mixing. On construction it loads
 * from the user preferences node of this package, falling back to the field defaults for absent
 * keys. Setters change memory only; save writes every value back and flushes. A last-used
 * directory is kept separately through static methods that read and write the preferences
 * directly.
 */
package org.welrano.pitchbox;

import java.io.File;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.welrano.decklight.audio.device.AudioIO;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.SampleRate;

public class Settings {
	
	// ------------------------------------------------------------------------
	public static final String[] SUPPORTED_FORMATS = {".mp3",".ogg",".wav",".aif",".aiff",".aifc",".au", ".flac"};
	public static final String FORMATS_DESCRIPTION = "Audio files (*.mp3, *.ogg, *.wav, *.aif, *.au, *.flac)";

	// ------------------------------------------------------------------------
	private static Preferences prefs = Preferences
			.userNodeForPackage(PitchBox.class);

	// ------------------------------------------------------------------------
	private static Settings instance;

	// ------------------------------------------------------------------------
	private PowerOf2 minBlockSize = PowerOf2.p1024;
	private SampleRate sampleRate = SampleRate.r44100;
	private int nbBuffers = 3;
	private int recordDeviceNum = 0;
	private int firstRecordChanIndex = 0;
	private int playDeviceNum = 0;
	private int firstPlayChanIndex = 0;
	private int numChans = 2; // mixed mono is handled through processMono
	private boolean processMono = false;

	// ------------------------------------------------------------------------
	private Settings() {
		load();
	}

	// ------------------------------------------------------------------------
	public static synchronized Settings instance() {
		if (instance == null) {
			instance = new Settings();
		}
		return instance;
	}

	// ------------------------------------------------------------------------
	private void load() {
		// Each key falls back to the field's initial value, so a first run yields 1024 frames,
		// 44100 Hz, 3 buffers, device and channel 0, 2 channels and no mono mixing.
		minBlockSize = PowerOf2.fromInt(prefs.getInt("minBlockSize", minBlockSize.intValue()));
		sampleRate = SampleRate.fromValue(prefs.getInt("sampleRate", sampleRate.value()));
		nbBuffers = prefs.getInt("nbBuffers", nbBuffers);

		recordDeviceNum = prefs.getInt("recordDeviceNum", recordDeviceNum);
		firstRecordChanIndex = prefs.getInt("firstRecordChanIndex", firstRecordChanIndex);
		playDeviceNum = prefs.getInt("playDeviceNum", playDeviceNum);
		firstPlayChanIndex = prefs.getInt("firstPlayChanIndex", firstPlayChanIndex);

		numChans = prefs.getInt("numChans", numChans);
		processMono = prefs.getBoolean("processMono", processMono);
	}

	// ------------------------------------------------------------------------
	public void save() {
		// Enums are stored as their int values and mapped back by fromInt and fromValue in load.
		prefs.putInt("minBlockSize", minBlockSize.intValue());
		prefs.putInt("sampleRate", sampleRate.value());
		prefs.putInt("nbBuffers", nbBuffers);

		prefs.putInt("recordDeviceNum", recordDeviceNum);
		prefs.putInt("firstRecordChanIndex", firstRecordChanIndex);
		prefs.putInt("playDeviceNum", playDeviceNum);
		prefs.putInt("firstPlayChanIndex", firstPlayChanIndex);

		prefs.putInt("numChans", numChans);
		prefs.putBoolean("processMono", processMono);

		try {
			// flush pushes the changes to the backing store now; a failure is only printed, and
			// the in-memory values stay set.
			prefs.flush();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
	}

	// ------------------------------------------------------------------------
	public PowerOf2 getMinBlockSize() {
		// A null block size is replaced by the device's preferred frame size and cached, so later
		// calls return that same value.
		if (minBlockSize == null) {
			minBlockSize = PowerOf2.fromInt(AudioIO
					.instance().preferredFrameSize());
		}
		return minBlockSize;
	}

	public void setMinBlockSize(PowerOf2 minBlockSize) {
		this.minBlockSize = minBlockSize;
	}

	public SampleRate getSampleRate() {
		return sampleRate;
	}

	public void setSampleRate(SampleRate sampleRate) {
		this.sampleRate = sampleRate;
	}

	public int getNbBuffers() {
		// A negative count is treated as unset and is replaced once by the device's preferred
		// number of buffers.
		if (nbBuffers < 0) {
			nbBuffers = AudioIO.instance().preferredNumberOfBuffers();
		}
		return nbBuffers;
	}

	public void setNbBuffers(int nbBuffers) {
		this.nbBuffers = nbBuffers;
	}

	public int getRecordDeviceNum() {
		return recordDeviceNum;
	}

	public void setRecordDeviceNum(int recordDeviceNum) {
		this.recordDeviceNum = recordDeviceNum;
	}

	public int getFirstRecordChanIndex() {
		return firstRecordChanIndex;
	}

	public void setFirstRecordChanIndex(int firstRecordChanIndex) {
		this.firstRecordChanIndex = firstRecordChanIndex;
	}

	public int getPlayDeviceNum() {
		return playDeviceNum;
	}

	public void setPlayDeviceNum(int playDeviceNum) {
		this.playDeviceNum = playDeviceNum;
	}

	public int getFirstPlayChanIndex() {
		return firstPlayChanIndex;
	}

	public void setFirstPlayChanIndex(int firstPlayChanIndex) {
		this.firstPlayChanIndex = firstPlayChanIndex;
	}

	public int getNumChans() {
		return numChans;
	}

	public void setNumChans(int numChans) {
		this.numChans = numChans;
	}

	public boolean isProcessMono() {
		return processMono;
	}

	public void setProcessMono(boolean processMono) {
		this.processMono = processMono;
	}

	// ------------------------------------------------------------------------
	public static void setCurrentDir(File dir) {
		// The absolute path is stored so it resolves the same whatever the working directory is
		// later, and sync applies it immediately.
		prefs.put("currentDir", dir.getAbsolutePath());
		try {
			prefs.sync();
		} catch (BackingStoreException ex) {
			ex.printStackTrace();
		}
	}

	public static File getCurrentDir() {
		// Without a stored entry the user's home directory is returned; the path is not checked
		// for existence.
		String path = prefs.get("currentDir", System.getProperty("user.home"));
		return new File(path);
	}

}
