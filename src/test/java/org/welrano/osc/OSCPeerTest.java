/*
 * Encodes one message covering every OSC type tag, including nested arrays and an empty string,
 * with OSCPeer.encode, then decodes it with readString and readArgs. The test checks the address,
 * the type-tag string, the arguments and that decoding consumes the packet exactly.
 */
package org.welrano.osc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import org.junit.Test;

/**
 * OSC 1.0 encoding and decoding of every type tag the server sends or reads, round trip through
 * the library itself.
 */
public class OSCPeerTest {

	@Test
	public void everyTypeRoundTrips() throws Exception {
		Object[] args = { 7, -1L << 40, 0.25f, 1234.5, "Phase ±π", true, false, null,
				new Object[] { 1, "a", new Object[] { 2.0 } }, "" };
		byte[] packet = OSCPeer.encode("/PitchTech/portValueChanged", args);
		assertEquals("packets are 4-byte aligned", 0, packet.length % 4);

		ByteBuffer buf = ByteBuffer.wrap(packet);
		assertEquals("/PitchTech/portValueChanged", OSCPeer.readString(buf));
		String tags = OSCPeer.readString(buf);
		// One tag per argument: i, h, f, d and s for the values, T, F and N for true, false and
		// null, and brackets for each nested array.
		assertEquals(",ihfdsTFN[is[d]]s", tags);
		// readArgs takes the tags without their leading comma.
		Object[] back = OSCPeer.readArgs(buf, tags.substring(1), new int[] { 0 }).toArray();
		assertArrayEquals(args, back);
		assertEquals("every byte is read", packet.length, buf.position());
	}
}
