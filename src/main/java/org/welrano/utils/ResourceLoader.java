package org.welrano.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads a text resource located relative to a class.
 */
public final class ResourceLoader {

	private ResourceLoader() {
	}

	/** Returns the UTF-8 text of the resource, or null if it is missing or cannot be read. */
	public static String getResourceAsString(Class<?> forClass, String name) {
		try (InputStream in = forClass.getResourceAsStream(name)) {
			if (in == null) {
				return null;
			}
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}
}
