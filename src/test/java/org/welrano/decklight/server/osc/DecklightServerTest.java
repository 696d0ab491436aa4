/*
 * Drives one DecklightServer for the whole class over UDP on a free loopback port, using an
 * OSCPeer client. Messages under /Decklight4 are queued as replies and those under /PitchTech as
 * notes. call sends a command and takes the next reply, checking that it carries the same address,
 * so commands go strictly one at a time. awaitPlayState discards notes until the wanted play-state
 * change. The tests share the server and its graph state, with no reset between them.
 */
package org.welrano.decklight.server.osc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.welrano.decklight.bridge.PlayState;
import org.welrano.osc.OSCPeer;
import org.welrano.osc.OSCTransportUDP;
import org.welrano.utils.TextEncoding;

/**
 * The OSC server driven as a client drives it: over UDP on a loopback port, one server for the
 * class, started in-process.
 */
public class DecklightServerTest {

	/**
	 * One temp folder for the whole class, which JUnit removes after the last test.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static InetSocketAddress server;
	private static OSCPeer client;
	/**
	 * Filled by the client's handlers. Blocking queues let the test thread wait on them with a
	 * timeout.
	 */
	private static final BlockingQueue<Object[]> replies = new LinkedBlockingQueue<>();
	private static final BlockingQueue<Object[]> notes = new LinkedBlockingQueue<>();

	@BeforeClass
	public static void startServer() throws Exception {
		int port;
		// Binding port 0 gets a free port number. The socket is closed again so the server can
		// bind that port.
		try (DatagramSocket free = new DatagramSocket(0)) {
			port = free.getLocalPort();
		}
		new DecklightServer(port, false, false);
		server = new InetSocketAddress("127.0.0.1", port);
		// The client listens on its own ephemeral UDP port.
		client = new OSCPeer(new OSCTransportUDP(0));
		// Each message is queued as { address, args }.
		client.installHandler("/Decklight4", (peer, address, idx, tags, time, args) -> {
			// The address parts are joined with "/" so they compare directly with the command
			// path; args are kept as received.
			replies.add(new Object[] { String.join("/", address), args });
			return null;
		});
		client.installHandler("/PitchTech", (peer, address, idx, tags, time, args) -> {
			notes.add(new Object[] { String.join("/", address), args });
			return null;
		});
	}

	/** Sends a command and returns its reply's arguments. */
	private static Object[] call(String command, Object... args) throws Exception {
		client.send(server, "/Decklight4/" + command, args);
		// A missing reply fails after 5 seconds rather than blocking.
		Object[] reply = replies.poll(5, TimeUnit.SECONDS);
		assertNotNull("no reply to " + command, reply);
		// A reply under another address, such as a late one for an earlier command, fails here.
		assertEquals("/Decklight4/" + command, reply[0]);
		return (Object[]) reply[1];
	}

	/** Sends a command that replies with no arguments when it succeeds. */
	private static void ok(String command, Object... args) throws Exception {
		// Success means a reply with an empty argument array; any argument (an error word) fails.
		assertArrayEquals(command, new Object[0], call(command, args));
	}

	private static void awaitPlayState(PlayState state) throws InterruptedException {
		Object[] note;
		// Skips notes with other addresses, and play-state notes for other states. States are
		// compared by ordinal, the form setPlayState sends.
		do {
			note = notes.poll(10, TimeUnit.SECONDS);
			assertNotNull("no playStateChanged " + state, note);
		} while (!note[0].equals("/PitchTech/playStateChanged") || !((Object[]) note[1])[0].equals(state.ordinal()));
	}

	@Test
	public void fileGraphPlaysThroughVolume() throws Exception {
		// 0.25 s of a 441 Hz sine at half scale, stereo
		int frames = 11025;
		// 11025 frames * 2 channels * 2 bytes = 44100 bytes; 11025 / 44100 = 0.25 s.
		ByteBuffer pcm = ByteBuffer.allocate(frames * 4).order(ByteOrder.LITTLE_ENDIAN);
		for (int f = 0; f < frames; f++) {
			// 16384 is half of the 16-bit full scale, 32768; both channels get the same sample.
			short v = (short) Math.round(16384 * Math.sin(2 * Math.PI * 441 * f / 44100.0));
			pcm.putShort(v).putShort(v);
		}
		// 44.1 kHz, 16-bit, 2 channels, signed, little-endian, matching the buffer just filled.
		AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
		File in = tmp.newFile("in.wav");
		File out = new File(tmp.getRoot(), "out.wav");
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm.array()), format, frames),
				AudioFileFormat.Type.WAVE, in);

		// Bouncelets get ids 1 to 3 and connections ids 10 and 11. Ports are named "out", "in",
		// "file" and "volume".
		ok("addBouncelet", 1, "audio.line.file.file-reader");
		ok("addBouncelet", 2, "audio.effect.base.volume");
		ok("addBouncelet", 3, "audio.line.file.file-writer");
		ok("addConnection", 10, 1, "out", 2, "in");
		ok("addConnection", 11, 2, "out", 3, "in");
		ok("setInput", 1, "file", TextEncoding.toUrl(in.toURI().toString()));
		ok("setInput", 2, "volume", 0.5);
		ok("setInput", 3, "file", TextEncoding.toUrl(out.toURI().toString()));
		// The server's time comes back as a Double. The same value stamps both setPlayState and
		// commit.
		long now = ((Double) call("getTime")[0]).longValue();
		ok("setPlayState", PlayState.PLAY.ordinal(), now);
		ok("commit", now);
		// PLAY must be reported first, then the STOP that comes once the file has played through.
		awaitPlayState(PlayState.PLAY);
		awaitPlayState(PlayState.STOP);

		// the whole input, a quarter of full scale, padded to whole blocks
		byte[] wav = Files.readAllBytes(out.toPath());
		// Skips the 44-byte canonical WAV header; the rest is read as little-endian 16-bit
		// samples.
		ByteBuffer data = ByteBuffer.wrap(wav, 44, wav.length - 44).order(ByteOrder.LITTLE_ENDIAN);
		// 4 bytes per stereo frame; at least all 11025 input frames must be there.
		assertTrue("frames written: " + data.remaining() / 4, data.remaining() / 4 >= frames);
		int peak = 0;
		while (data.hasRemaining())
			peak = Math.max(peak, Math.abs(data.getShort()));
		// Volume 0.5 on a 16384 peak gives 8192, within 3.
		assertEquals(8192, peak, 3);
	}

	@Test
	public void errorsComeBackUnderTheRequestAddress() throws Exception {
		// Each failing command still gets a reply under its own address, with "undefined",
		// "mismatch" or "failed" as the first argument.
		assertEquals("undefined", call("noSuchCommand")[0]);
		assertEquals("mismatch", call("commit", 5)[0]);
		assertEquals("failed", call("removeBouncelet", 999)[0]);
		// After the errors, the server still answers getTime with a Double.
		assertTrue("still serving", call("getTime")[0] instanceof Double);
	}
}
