/*
 * Switches the sound card's capture input source between microphone and line input by running the
 * ALSA amixer command and waiting for it to finish. Each public method passes one fixed argument
 * array to callAlsaMixer, which reports a nonzero exit code on standard error.
 */
package org.welrano.pitchbox;

import java.io.IOException;

/**
 * This class was conceived to manipulate capture (input) line muxer on Linux OS
 */
public class AudioSourceSelector {
	private final static String[] SELECT_MICRO = new String[] { "amixer", "-q", "set", "Capture Input Source", "Mic" };
	private final static String[] SELECT_LINE = new String[] { "amixer", "-q", "set", "Capture Input Source", "Input 1" };

	public static void selectLineIn() {
		callAlsaMixer(SELECT_LINE);
	}

	public static void selectMicrophone() {
		callAlsaMixer(SELECT_MICRO);
	}

	private static void callAlsaMixer(String[] cmdAndArgs) {
		Runtime rt = Runtime.getRuntime();
		try {
			// The array form of exec runs amixer directly, so the source name "Capture Input
			// Source" stays one argument despite its spaces.
			Process proc = rt.exec(cmdAndArgs);
			try {
				int retCode = proc.waitFor();
				if (retCode != 0) {
					System.err.println("Failed to set capture input source. Exit code: " + retCode);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
