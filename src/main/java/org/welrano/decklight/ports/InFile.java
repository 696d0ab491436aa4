package org.welrano.decklight.ports;

import java.net.URL;

/**
 * Input for a file or URL to read or write; null when none is set.
 */
public class InFile extends InputPort<URL> {

	public InFile(String name, String description) {
		super(URL.class, name, description);
	}
}
