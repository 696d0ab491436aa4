package org.welrano.decklight;

/**
 * Name and version of the application.
 */
public final class Version {

	private Version() {
	}

	public static String getFullAppString() {
		return "Decklight 4.0";
	}
}
