package org.welrano.tools;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.bouncelets.audio.AudioGraph;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.effect.wave.pitch.Resample;
import org.welrano.decklight.bouncelets.audio.line.FileReader;
import org.welrano.decklight.bouncelets.audio.line.FileWriter;

/**
 * SimpleEngine driving TestResample's chain: file reader, Resample (quality 3, ratio 0.8), file
 * writer, played until the reader stops the graph at the end of the file.
 */
public class SimpleEngineTest {

	@Test(timeout = 30000)
	public void aFileResampledAt08IsShorterAndHigher() throws Exception {
		File dir = Files.createTempDirectory("resample").toFile();
		File inFile = new File(dir, "tone.wav");
		File outFile = new File(dir, "tone-08.wav");
		AudioGraph.writeWav(inFile, AudioGraph.tones(44100, 440));

		SimpleEngine engine = new SimpleEngine();
		engine.init();
		FileReader fileReader = new FileReader();
		fileReader.setRealTime(false);
		Resample resample = new Resample();
		FileWriter fileWriter = new FileWriter();
		engine.addBouncelets(new BounceletBase[] { fileReader, resample, fileWriter });
		engine.connect(fileReader.outAudio, resample.inAudio);
		engine.connect(resample.outAudio, fileWriter.inAudio);
		engine.setInput(fileReader.inFile, inFile.toURI().toURL());
		engine.setInput(resample.inQuality, 3);
		engine.setInput(resample.inRatio, 0.8);
		engine.setInput(fileWriter.inFile, outFile.toURI().toURL());
		engine.commitPlayAndWaitForStop();
		engine.flush();

		float[] out = AudioGraph.readWav(outFile);
		// 0.8 s, give or take the blocks around the end of the file
		assertEquals(0.8 * 44100, out.length, 3 * AudioConfig.blockSize());
		// 440 Hz played 1.25 times faster
		assertEquals(0.4, AudioGraph.amplitude(out, 4096, 16384, 550), 0.02);
		assertEquals(0.0, AudioGraph.amplitude(out, 4096, 16384, 440), 0.02);
	}
}
