package org.welrano.decklight.bouncelets.music;

import java.util.Arrays;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bouncelets.music.ports.InAmCurve;
import org.welrano.decklight.bouncelets.music.ports.InFmCurve;
import org.welrano.decklight.bouncelets.music.ports.InMidi;
import org.welrano.decklight.bouncelets.music.ports.InTone;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InInt;

/**
 * Mixes all playing notes to produce a single wave output
 */
public class Instrument extends Bouncelet {

	/** Input: Midi events. */
	public InMidi inMidi = new InMidi("midi", "Midi events");

	/** Input: the midi channel. */
	public InInt inChannel = new InInt("channel", "Midi channel to listen to", 0, 0, 15);

	/** Input: the tone to play. */
	public InTone inTone = new InTone("tone", "The tone to play");

	/** Input: the amplitude curve. */
	public InAmCurve inAmCurve = new InAmCurve("am", "The amplitude curve to apply");

	/** Input: the frequency ratio curve. */
	public InFmCurve inFmCurve = new InFmCurve("fm", "The frequency curve to apply");

	/** Input: the number of simultaneuous notes. */
	public InInt inPolyphony = new InInt("polyphony", "Maximum number of simultaneous notes", 4, 1, 32);

	/** Output: the resulting audio wave. */
	public OutAudio outAudio = new OutAudio("out", "Output audio wave");

	/**
	 * Cached block size, so noWindow is rebuilt only when the block size changes.
	 */
	private int nbFrames;
	private WindowInfo noWindow;

	/** The notes. */
	private Note[] notes;

	/**
	 * Instantiates a new instrument.
	 */
	public Instrument() {
		super("music.instrument", "Tranform midi events into tones with enveloppe and frequency");
		inMidi.setSkillType(SkillType.SIMPLIFIED);
		inChannel.setSkillType(SkillType.SIMPLIFIED);
	}

	/**
	 * Finds an existing note given its key.
	 * 
	 * @param note
	 *            the note key.
	 * @param onOnly
	 *            true, to search only playing notes.
	 * @return the note, if it can be found, null otherwise.
	 */
	private Note findNote(int note, boolean onOnly) {
		for (int i = 0; i < notes.length; i++) {
			// The && binds tighter than ||, so a note is skipped if its key differs, or if only
			// playing notes are wanted and it is off.
			if (onOnly && !notes[i].isOn() || notes[i].getKey() != note) {
				continue;
			}
			return notes[i];
		}
		return null;
	}

	/**
	 * Find a new note to use.
	 *
	 * @return the note
	 */
	private Note findNewNote() {
		// Picks the greatest note by compareTo. That is the released note with the oldest offTime,
		// or, when every note plays, the one with the oldest onTime. It expects at least one note;
		// polyphony is at least 1.
		Note result = notes[0];
		for (int i = 1; i < notes.length; i++) {
			if (notes[i].compareTo(result) > 0) {
				result = notes[i];
			}
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public void cycle() {
		// Order matters: update creates or resizes the notes array that generate iterates.
		update();
		prepare();
		generate();
	}

	/**
	 * Handles input data.
	 */
	private void update() {
		if (inPolyphony.isModified()) {
			int num = inPolyphony.read();
			// Existing notes keep their index. Shrinking drops the highest ones and growing adds
			// fresh notes.
			Note[] old = notes;
			notes = new Note[num];
			for (int i = 0; i < notes.length; i++) {
				if (old != null && i < old.length) {
					notes[i] = old[i];
				} else {
					notes[i] = new Note();
				}
			}
		}
		// Drains every pending event this cycle. Events on other channels are dropped.
		while (inMidi.isModified()) {
			MidiEvent event = inMidi.read();
			if (event.getChannel() != inChannel.read()) {
				continue;
			}
			MidiAction action = event.getAction();
			if (action.equals(MidiAction.NOTE_ON)) {
				int key = event.getData1();
				int velocity = event.getData2();
				// A key already present, even if released, is retriggered on the same note rather
				// than taking another one.
				Note note = findNote(key, false);
				if (note == null) {
					note = findNewNote();
				}
				note.noteOn(key, velocity, getTime());
			} else if (action.equals(MidiAction.NOTE_OFF)) {
				int key = event.getData1();
				// Only playing notes match. A note-off with no match and any other action are
				// ignored.
				Note note = findNote(key, true);
				if (note != null) {
					note.noteOff(getTime());
				}
			}
		}
	}

	/**
	 * Prepare output buffers.
	 */
	private void prepare() {
		int nbFrames = AudioConfig.blockSize();
		assert nbFrames != 0;
		if (this.nbFrames != nbFrames) {
			this.nbFrames = nbFrames;
			this.noWindow = WindowInfo.noWindow(nbFrames);
		}
		// Output is always mono.
		outAudio.prepare(1, nbFrames, noWindow);
	}

	/**
	 * Generates signal.
	 */
	private void generate() {
		Tone tone = inTone.read();
		AmCurve amCurve = inAmCurve.read();
		FmCurve fmCurve = inFmCurve.read();

		WaveData wave = outAudio.get();
		float[] output = wave.data[0];
		// Cleared first because each note adds into the buffer.
		Arrays.fill(output, 0, output.length, 0.0f);
		double sampleDuration = 1.0 / AudioConfig.getSampleRate();
		// Released notes are still mixed; they fall silent only as far as the amplitude curve
		// makes them.
		for (Note note : notes) {
			note.mix(tone, amCurve, fmCurve, sampleDuration, output);
		}
	}

}
