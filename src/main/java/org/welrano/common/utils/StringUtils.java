package org.welrano.common.utils;

/**
 * String helpers.
 */
public final class StringUtils {

	private StringUtils() {
	}

	/** True unless the string is null, empty or whitespace only. */
	public static boolean isNotBlank(String s) {
		return s != null && !s.isBlank();
	}
}
