package org.welrano.test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Test helper: writes a made-up signal as a 16-bit stereo WAV at 44100 Hz and reads the first
 * channel of a WAV back.
 */
public class WavFiles {

	public static void write(File file, float[] signal) throws Exception {
		ByteBuffer b = ByteBuffer.allocate(4 * signal.length).order(ByteOrder.LITTLE_ENDIAN);
		for (float v : signal)
			b.putShort((short) (v * 32767)).putShort((short) (v * 32767));
		AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(b.array()), format, signal.length),
				AudioFileFormat.Type.WAVE, file);
	}

	public static float[] read(File file) throws Exception {
		AudioInputStream in = AudioSystem.getAudioInputStream(file);
		int channels = in.getFormat().getChannels();
		ByteBuffer b = ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
		float[] result = new float[b.capacity() / 2 / channels];
		for (int i = 0; i < result.length; i++)
			result[i] = b.getShort(2 * channels * i) / 32768f;
		return result;
	}
}
