/*
 * Writes each input block as interleaved little-endian 16-bit samples after a 44-byte RIFF/WAVE
 * header. The file is opened and emptied on the first block after a file value is set, and that
 * block fixes the channel count. After every block the header is rewritten with the new data size
 * and the position returns to the end. close() also clears the current name, so nothing more is
 * written until the file value changes again.
 */
package org.welrano.decklight.bouncelets.audio.line;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.GraphErrorType;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.ports.InFile;
import org.welrano.utils.Severity;

/**
 * Writes its input to a 16-bit PCM WAV file at the configured sample rate, with the channel count
 * of the first block. The header is brought up to date after every block, so the file is complete
 * whenever the graph stops; dispose() closes it. A new file value starts a new file.
 */
public class FileWriter extends Bouncelet {

	public InAudio inAudio = new InAudio("in", "Audio to write");
	public InFile inFile = new InFile("file", "Output WAV file");

	/** The URL written now, null if none */
	private String current;
	private RandomAccessFile file;
	private int nbChannels;
	private long dataSize;

	public FileWriter() {
		super("audio.line.file.file-writer", "Writes a WAV file");
	}

	@Override
	public void cycle() {
		URL url = inFile.read();
		String name = url == null ? null : url.toExternalForm();
		// A changed file value closes the running file; the next block then opens the new one from
		// empty.
		if (inFile.isModified() && !(name == null ? current == null : name.equals(current))) {
			close();
			current = name;
		}
		WaveData in = inAudio.read();
		// With no input or no file value, the block is dropped.
		if (in == null || current == null)
			return;
		try {
			if (file == null) {
				file = new RandomAccessFile(new File(url.toURI()), "rw");
				file.setLength(0);
				// This count holds for the whole file: a later block's extra channels are dropped,
				// and missing ones are written as silence.
				nbChannels = in.nbChannels;
				dataSize = 0;
				file.write(header());
			}
			ByteBuffer samples = ByteBuffer.allocate(2 * nbChannels * in.nbFrames).order(ByteOrder.LITTLE_ENDIAN);
			for (int f = 0; f < in.nbFrames; f++) {
				for (int c = 0; c < nbChannels; c++) {
					float v = c < in.nbChannels ? in.data[c][f] : 0f;
					// Scaled by 32768 and clamped, so 1.0 becomes 32767 and -1.0 becomes -32768.
					samples.putShort((short) Math.max(-32768, Math.min(32767, Math.round(v * 32768f))));
				}
			}
			file.write(samples.array());
			dataSize += samples.capacity();
			file.seek(0);
			// Keeps both sizes current: 1024 stereo frames give 4096 data bytes and a RIFF size of
			// 4132.
			file.write(header());
			file.seek(file.length());
		} catch (IOException | URISyntaxException | IllegalArgumentException ex) {
			// The failure also clears current, so writing stops until the file value is set again.
			log(GraphErrorType.DeviceError, Severity.Error, "Cannot write {0}: {1}", current, ex);
			close();
		}
	}

	private byte[] header() {
		ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		int rate = AudioConfig.getSampleRate();
		b.put("RIFF".getBytes()).putInt((int) (36 + dataSize)).put("WAVE".getBytes());
		b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) nbChannels);
		// At 44100 Hz stereo, the byte rate is 176400 and the block align is 4.
		b.putInt(rate).putInt(rate * 2 * nbChannels).putShort((short) (2 * nbChannels)).putShort((short) 16);
		b.put("data".getBytes()).putInt((int) dataSize);
		return b.array();
	}

	private void close() {
		if (file != null) {
			try {
				file.close();
			} catch (IOException ex) {
				log(GraphErrorType.DeviceError, Severity.Error, "Cannot close {0}: {1}", current, ex);
			}
			file = null;
		}
		current = null;
	}

	@Override
	public void dispose() {
		close();
		super.dispose();
	}
}
