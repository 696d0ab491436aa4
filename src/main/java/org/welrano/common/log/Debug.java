package org.welrano.common.log;

import java.text.MessageFormat;

/**
 * Warnings of the common layer, written to stderr.
 */
public final class Debug {

	private Debug() {
	}

	/** Prints a java.text.MessageFormat pattern filled with the arguments. */
	public static void warn(String pattern, Object... args) {
		System.err.println("WARNING: " + MessageFormat.format(pattern, args));
	}

	/** Prints the message and the stack trace. */
	public static void warn(Throwable t) {
		System.err.println("WARNING: " + t);
		t.printStackTrace();
	}
}
