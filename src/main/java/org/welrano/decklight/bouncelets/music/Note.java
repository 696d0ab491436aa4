package org.welrano.decklight.bouncelets.music;

import org.welrano.decklight.bouncelets.audio.base.AudioMath;

class Note implements Comparable<Note> {

	/**
	 * Equal-temperament semitone ratio, about 1.0595.
	 */
	private static final double HALF_TONE_INC = Math.pow(2.0, 1.0 / 12.0);
	private static final double A_FREQUENCY = 440.0;
	private static final int MIDDLE_A = 69;

	private int key;
	private int velocity;
	private boolean on;

	/** The frequency (Hz). */
	private double frequency;
	private double amplitude;

	private double onTime;
	private double offTime;

	private double curveTime;
	private double curveNoteOff;

	private double toneTime;

	private double toneNoteOff;

	/**
	 * Instantiates a new note.
	 */
	public Note() {
		this.frequency = A_FREQUENCY;
		this.amplitude = 0.0;
		this.curveTime = 0.0;
		this.curveNoteOff = -1.0;
		this.toneTime = 0.0;
		this.toneNoteOff = -1.0;
	}

	public void noteOn(int note, int velocity, double curTime) {
		this.key = note;
		this.velocity = velocity;
		this.on = true;
		this.onTime = curTime;
		this.offTime = -1.0;
		this.curveTime = 0.0;
		this.toneTime = 0.0;
		this.curveNoteOff = -1.0;
		this.toneNoteOff = -1.0;

		// For example, key 81 gives 440 * 2 = 880 Hz and key 57 gives 220 Hz.
		this.frequency = A_FREQUENCY * Math.pow(HALF_TONE_INC, key - MIDDLE_A);
		// Velocity maps to decibels relative to 100: velocity 100 is 0 dB, 80 is -20 dB.
		double dbLevel = velocity - 100.0;
		this.amplitude = AudioMath.dbToLevel(dbLevel);
	}

	public void noteOff(double curTime) {
		// Records the curve and tone times reached at release; -1 keeps meaning "still held".
		curveNoteOff = curveTime;
		toneNoteOff = toneTime;
		this.on = false;
		this.offTime = curTime;
	}

	/**
	 * Gets the key.
	 *
	 * @return the key
	 */
	public int getKey() {
		return key;
	}

	/**
	 * Sets the key.
	 *
	 * @param note
	 *            the new key
	 */
	public void setKey(int note) {
		this.key = note;
	}

	/**
	 * Checks if the note is on.
	 *
	 * @return true, if the note is playing
	 */
	public boolean isOn() {
		return on;
	}

	/**
	 * Sets the on.
	 *
	 * @param on
	 *            the new on
	 */
	public void setOn(boolean on) {
		this.on = on;
	}

	/**
	 * Gets the velocity.
	 *
	 * @return the velocity
	 */
	public int getVelocity() {
		return velocity;
	}

	/**
	 * Sets the velocity.
	 *
	 * @param velocity
	 *            the new velocity
	 */
	public void setVelocity(int velocity) {
		this.velocity = velocity;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(Note other) {
		// Playing notes rank lower than released ones; within the same state, newer notes rank
		// lower. The greatest note is therefore the stalest one.
		if (on) {
			if (!other.on) {
				return -1;
			} else if (onTime > other.onTime) {
				return -1;
			} else if (onTime < other.onTime) {
				return 1;
			} else {
				return 0;
			}
		} else if (other.on) {
			return 1;
		} else if (offTime > other.offTime) {
			return -1;
		} else if (offTime < other.offTime) {
			return 1;
		} else {
			return 0;
		}
	}

	public void mix(Tone tone, AmCurve amCurve, FmCurve fmCurve, double sampleDuration, float[] output) {

		for (int i = 0; i < output.length; i++) {
			double am = amCurve.getAmplitude(curveNoteOff, curveTime);
			double fm = fmCurve.getRatio(curveNoteOff, curveTime);

			// Tone time advances at frequency/440 per second; an 880 Hz note with fm 1.0 advances
			// two tone seconds per second.
			double modulatedDuration = sampleDuration * frequency * fm / A_FREQUENCY;

			double sample = tone.getSample(toneNoteOff, toneTime, toneTime + modulatedDuration);

			// Adds into output, so the caller must clear the buffer first.
			output[i] += sample * amplitude * am;

			curveTime += sampleDuration;
			toneTime += modulatedDuration;
		}
	}
}
