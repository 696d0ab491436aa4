package org.welrano.utils;

import java.io.IOException;

/**
 * Loads a native library from java.library.path, reporting every failure as an IOException.
 */
public final class LibraryLoader {

	private LibraryLoader() {
	}

	public static void loadLibrary(Class<?> forClass, String libName) throws IOException {
		try {
			System.loadLibrary(libName);
		} catch (UnsatisfiedLinkError | SecurityException e) {
			throw new IOException("Cannot load native library " + libName + " for " + forClass.getName(), e);
		}
	}
}
