/*
 * Resamples every .mp3 file in a test directory into a .wav file beside it, at ratio 0.8 and
 * quality 3, and prints the total elapsed time. For each file, test builds a new SimpleEngine
 * graph of reader, resampler and writer, runs it, and then flushes the engine.
 */
package org.welrano.test;

import java.io.File;
import java.text.DecimalFormat;

import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.bouncelets.audio.effect.wave.pitch.Resample;
import org.welrano.decklight.bouncelets.audio.line.FileReader;
import org.welrano.decklight.bouncelets.audio.line.FileWriter;
import org.welrano.tools.SimpleEngine;

public class TestResample {

	private static final String TEST_DIR = "C:\\Users\\someuser\\Desktop\\Tests";

	private SimpleEngine engine;

	private void test(File inFile, File outFile) throws Exception {

		System.out.println("Processing " + inFile.getPath());

		// A new engine is made for each file, so no graph state carries over between files.
		engine = new SimpleEngine();
		engine.init();
		
		FileReader fileReader = new FileReader();
		fileReader.setRealTime(false);
		
		Resample resample = new Resample();
		
		FileWriter fileWriter = new FileWriter();
		
		// The bouncelets are registered before they are connected and configured.
		engine.addBouncelets(new BounceletBase[] {fileReader, resample, fileWriter});
		engine.connect(fileReader.outAudio, resample.inAudio);
		engine.connect(resample.outAudio, fileWriter.inAudio);
		
		engine.setInput(fileReader.inFile, inFile.toURI().toURL());
		engine.setInput(resample.inQuality, 3);
		engine.setInput(resample.inRatio, 0.8);
		engine.setInput(fileWriter.inFile, outFile.toURI().toURL());
		
		// Flush follows this call in the same thread, so each file finishes before the next one
		// starts.
		engine.commitPlayAndWaitForStop();
		
		engine.flush();
	}

	private void testAll(File directory) throws Exception {
		for (File file : directory.listFiles()) {
			if (file.isFile() && file.getName().endsWith(".mp3")) {
				String path = file.getPath();
				// Swaps only the final extension, so a/song.mp3 becomes a/song.wav in the same
				// directory.
				String outPath = path.substring(0, path.length() - ".mp3".length()) + ".wav";
				File outFile = new File(outPath);
				test(file, outFile);
			}
		}
	}
	
	public static void main(String[] args) throws Exception {
		
		long clock = System.currentTimeMillis();
		
		TestResample t = new TestResample();
		t.testAll(new File(TEST_DIR));

		// Wall-clock milliseconds over all files, turned into seconds and printed with two
		// decimals, so 12300 ms prints 12.30.
		double seconds = (System.currentTimeMillis() - clock) / 1000.0;
		
		DecimalFormat f = new DecimalFormat("#0.00");
		System.out.println("Time elapsed [s]: " + f.format(seconds));
	}
}
