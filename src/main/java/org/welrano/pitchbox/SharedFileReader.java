/*
 * File reader that outlives dispose: dispose only clears the audio output, and kill does the full
 * release. Its input port ignores source changes, and stop requests are dropped, so the playback
 * state persists.
 */
package org.welrano.pitchbox;

import org.welrano.decklight.bouncelets.audio.line.FileReader;
import org.welrano.decklight.play.PlayState;
import org.welrano.decklight.ports.InFile;

public class SharedFileReader extends FileReader {

	public SharedFileReader() {
		inFile = new InFile("file", "Input file/URL") {
			@Override
			public void sourceChanged() {
			}
		};
	}

	@Override
	public void dispose() {
		// don't dispose IO ports
		outAudio.clear();
	}

	public void kill() {
		super.dispose();
	}

	@Override
	protected void setPlayState(PlayState state) {
		if (state != PlayState.STOP) { // stop requests are ignored
			super.setPlayState(state);
		}
	}

}
