package org.welrano.common.audio.file;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter for the audio files that can be read: directories and files whose
 * extension is one of the readable formats, in any case.
 */
public class AudioFileFilter extends FileFilter {

	private static final String[] READ_FORMATS = { ".mp3", ".ogg", ".wav", ".aif", ".aiff", ".aifc", ".au", ".flac" };

	private AudioFileFilter() {
	}

	public static AudioFileFilter readInstance() {
		return new AudioFileFilter();
	}

	@Override
	public boolean accept(File f) {
		if (f.isDirectory())
			return true;
		String name = f.getName().toLowerCase(Locale.ROOT);
		for (String extension : READ_FORMATS) {
			if (name.endsWith(extension))
				return true;
		}
		return false;
	}

	@Override
	public String getDescription() {
		return "Audio files (*.mp3, *.ogg, *.wav, *.aif, *.au, *.flac)";
	}
}
