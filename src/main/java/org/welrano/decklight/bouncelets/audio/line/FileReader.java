package org.welrano.decklight.bouncelets.audio.line;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.welrano.common.utils.ClassLoaderUtils;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.GraphErrorType;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.play.PlayState;
import org.welrano.decklight.ports.InFile;
import org.welrano.utils.Severity;

/**
 * Reads an audio file or URL through Java Sound (WAV, AIFF, AU, and MP3 with its provider), one
 * block of the configured block size per cycle in the file's own channel count. A new file value
 * opens the file from its start; nothing else rewinds. After the end of the file, and when the
 * file cannot be read, it gives silence and asks the graph to STOP. In real-time mode (the default)
 * the blocks are paced to the wall clock, otherwise they come as fast as the graph runs.
 */
public class FileReader extends Bouncelet {

	public InFile inFile = new InFile("file", "Input file/URL");

	public OutAudio outAudio = new OutAudio("out", "Audio read from the file");

	private boolean realTime = true;
	private AudioInputStream stream;
	/** The URL read now, null if none */
	private String current;
	private int nbChannels = 2;
	private boolean ended;
	private byte[] bytes;
	private long paceStart = -1;
	private long pacedFrames;

	public FileReader() {
		super("audio.line.file.file-reader", "Reads an audio file");
	}

	public void setRealTime(boolean realTime) {
		this.realTime = realTime;
	}

	@Override
	public boolean isSource() {
		return true;
	}

	@Override
	protected void reset() {
		super.reset();
		paceStart = -1;
	}

	@Override
	public void cycle() {
		URL url = inFile.read();
		String name = url == null ? null : url.toExternalForm();
		if (inFile.isModified() && !(name == null ? current == null : name.equals(current)))
			open(url, name);
		// The block that reaches the end still goes out in full; STOP waits for the next cycle.
		boolean stop = ended;
		int nbFrames = AudioConfig.blockSize();
		pace(nbFrames);
		outAudio.prepare(nbChannels, nbFrames, null);
		float[][] data = outAudio.get().data;
		int frames = stream == null ? 0 : read(nbFrames);
		for (int c = 0; c < nbChannels; c++) {
			for (int f = 0; f < frames; f++) {
				int i = 2 * (f * nbChannels + c);
				data[c][f] = (short) ((bytes[i] & 0xff) | (bytes[i + 1] << 8)) / 32768f;
			}
			Arrays.fill(data[c], frames, nbFrames, 0f);
		}
		if (stop)
			setPlayState(PlayState.STOP);
	}

	private void open(URL url, String name) {
		close();
		current = name;
		if (url == null)
			return;
		try {
			ClassLoaderUtils.ensureClassPath();
			AudioInputStream in = stream = AudioSystem.getAudioInputStream(url);
			AudioFormat f = in.getFormat();
			AudioFormat pcm = new AudioFormat(f.getSampleRate(), 16, f.getChannels(), true, false);
			stream = f.matches(pcm) ? in : AudioSystem.getAudioInputStream(pcm, in);
			// Files at another rate are converted to the engine's.
			AudioFormat rate = new AudioFormat(AudioConfig.getSampleRate(), 16, f.getChannels(), true, false);
			if (!pcm.matches(rate))
				stream = AudioSystem.getAudioInputStream(rate, stream);
			nbChannels = f.getChannels();
		} catch (UnsupportedAudioFileException | IllegalArgumentException ex) {
			fail("Unsupported audio file format: {0}", name);
		} catch (IOException ex) {
			fail("Cannot read {0}: {1}", name, ex);
		}
	}

	/**
	 * Reads up to nbFrames frames into bytes; returns the number of frames read.
	 */
	private int read(int nbFrames) {
		int frameSize = 2 * nbChannels;
		int count = nbFrames * frameSize;
		if (bytes == null || bytes.length < count)
			bytes = new byte[count];
		int got = 0;
		try {
			while (got < count) {
				int n = stream.read(bytes, got, count - got);
				if (n < 0) {
					ended = true;
					break;
				}
				got += n;
			}
		} catch (IOException ex) {
			fail("Cannot read {0}: {1}", current, ex);
		}
		return got / frameSize;
	}

	private void fail(String pattern, Object... args) {
		log(GraphErrorType.ServerError, Severity.Error, pattern, args);
		close();
		ended = true;
	}

	/**
	 * In real-time mode, waits until the wall clock reaches the start of the next block.
	 */
	private void pace(int nbFrames) {
		if (!realTime)
			return;
		long now = System.nanoTime();
		if (paceStart < 0) {
			paceStart = now;
			pacedFrames = 0;
		}
		long wait = paceStart + pacedFrames * 1000000000L / AudioConfig.getSampleRate() - now;
		if (wait > 0) {
			try {
				Thread.sleep(wait / 1000000, (int) (wait % 1000000));
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
		}
		pacedFrames += nbFrames;
	}

	private void close() {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException ex) {
				// nothing left to read from it anyway
			}
			stream = null;
		}
		current = null;
		ended = false;
	}

	@Override
	public void dispose() {
		close();
		super.dispose();
	}
}
