/*
 * Runs the main methods of SharpInfo and TestConvolve with standard output captured, then checks
 * the shape of what they print. printed() swaps System.out for an autoflushing stream into a byte
 * buffer, restores the original in a finally block even if main throws, and splits the text on any
 * line break.
 */
package org.welrano.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.HqxMode;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.SharpInfo;
import org.welrano.decklight.bouncelets.audio.effect.TestConvolve;

/**
 * The two printing tools: SharpInfo lists every HqxMode with its layers, TestConvolve plots its two
 * band-pass methods around the impulse.
 */
public class PrintingToolsTest {

	private static String[] printed(Runnable main) {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			main.run();
		} finally {
			System.setOut(out);
		}
		return bytes.toString().split("\\R");
	}

	@Test
	public void sharpInfoPrintsThePresets() {
		String[] lines = printed(() -> SharpInfo.main(new String[0]));
		// Two lines for each mode in ordinal order: the mode's name, then its layer list.
		assertEquals(2 * HqxMode.values().length, lines.length);
		for (HqxMode mode : HqxMode.values()) {
			assertEquals(mode.name(), lines[2 * mode.ordinal()]);
			assertTrue(lines[2 * mode.ordinal() + 1].startsWith(" {LayerInfo["));
		}
	}

	@Test
	public void testConvolvePlotsBothMethods() {
		String[] lines = printed(() -> TestConvolve.main(new String[0]));
		// The plot is exactly 1200 lines, and all four marker characters must appear somewhere in
		// it.
		assertEquals(1200, lines.length);
		String all = String.join("\n", lines);
		assertTrue(all.contains("x") && all.contains("+") && all.contains("*") && all.contains("S"));
	}
}
