package org.welrano.decklight.audio.device;

/**
 * A failure of the audio device: a rejected setup, an I/O error or a closed device.
 */
public class AudioException extends Exception {

	private static final long serialVersionUID = 1L;

	public AudioException(String message) {
		super(message);
	}

	public AudioException(String message, Throwable cause) {
		super(message, cause);
	}
}
