package org.welrano.tools;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.Test;
import org.welrano.decklight.bouncelets.audio.AudioGraph;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.test.TestResample;

/**
 * SimpleEngine driving TestResample's own chain: file reader, Resample (quality 3, ratio 0.8), file
 * writer, played until the reader stops the graph at the end of the file.
 */
public class SimpleEngineTest {

	@Test(timeout = 30000)
	public void aFileResampledAt08IsShorterAndHigher() throws Exception {
		File dir = Files.createTempDirectory("resample").toFile();
		File inFile = new File(dir, "tone.wav");
		File outFile = new File(dir, "tone-08.wav");
		AudioGraph.writeWav(inFile, AudioGraph.tones(44100, 440));

		// TestResample's own chain, which its main runs on every mp3 of a fixed folder.
		Method resample = TestResample.class.getDeclaredMethod("test", File.class, File.class);
		resample.setAccessible(true);
		resample.invoke(new TestResample(), inFile, outFile);

		float[] out = AudioGraph.readWav(outFile);
		// 0.8 s, give or take the blocks around the end of the file
		assertEquals(0.8 * 44100, out.length, 3 * AudioConfig.blockSize());
		// 440 Hz played 1.25 times faster
		assertEquals(0.4, AudioGraph.amplitude(out, 4096, 16384, 550), 0.02);
		assertEquals(0.0, AudioGraph.amplitude(out, 4096, 16384, 440), 0.02);
	}
}
