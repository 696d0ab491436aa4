package org.welrano.utils;

import java.text.MessageFormat;

/**
 * Engine-side diagnostic output with java.text.MessageFormat patterns. Debug output is off unless the
 * system property "welrano.debug" is true; info output always goes to stderr.
 */
public final class Log {

	private static final boolean DEBUG = Boolean.getBoolean("welrano.debug");

	private Log() {
	}

	public static void debug(String pattern, Object... args) {
		if (DEBUG) {
			System.err.println("DEBUG: " + format(pattern, args));
		}
	}

	public static void info(String pattern, Object... args) {
		System.err.println("INFO: " + format(pattern, args));
	}

	/** Fills the pattern; without arguments it is returned verbatim. */
	public static String format(String pattern, Object... args) {
		if (args.length == 0) {
			return pattern;
		}
		return MessageFormat.format(pattern, args);
	}
}
