/*
 * Receives raw OSC packets from one transport and decodes the address, type tags and arguments of
 * each message. It hands each message to one installed handler whose address prefix matches. The
 * handler's result, or the name of its refusal, is encoded and sent back to the same sender over
 * the same transport. Receiving starts inside the constructor, so packets can arrive before any
 * handler is installed.
 */
package org.welrano.osc;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An OSC 1.0 endpoint on one transport. It decodes incoming messages (bundles are unpacked) and hands
 * them to the handler installed under their leading address components. A handler's reply goes back
 * to the sender under the request's own address; an OSCException goes back under the same address
 * with one string argument, the name of its Error constant. Type tags: i h f d s T F N and [ ].
 */
public class OSCPeer {

	private final IOSCTransport transport;
	/**
	 * Keyed by address prefix; a concurrent map because the transport's threads read it while
	 * installHandler may write it, and a repeated prefix replaces the earlier handler.
	 */
	private final Map<String, IOSCHandler> handlers = new ConcurrentHashMap<>();

	public OSCPeer(IOSCTransport transport) {
		this.transport = transport;
		transport.start(this::received);
	}

	/** Routes messages whose address is address itself or starts with address + "/". */
	public void installHandler(String address, IOSCHandler handler) {
		handlers.put(address, handler);
	}

	/** Sends one message; safe to call from any thread. */
	public void send(SocketAddress target, String address, Object... args) throws IOException {
		transport.send(target, encode(address, args));
	}

	// ===========================================================================

	private void received(SocketAddress from, byte[] packet) {
		// A malformed packet (buffer underflow, unknown type tag) throws here and is only logged,
		// so the transport goes on with its next packet; timestamp 1 is what a message outside any
		// bundle reports.
		try {
			dispatch(from, ByteBuffer.wrap(packet), 1L);
		} catch (RuntimeException e) {
			System.err.println("OSC packet from " + from + " failed:");
			e.printStackTrace();
		}
	}

	private void dispatch(SocketAddress from, ByteBuffer buf, long timestamp) {
		String address = readString(buf);
		if (address.equals("#bundle")) {
			long time = buf.getLong();
			while (buf.hasRemaining()) {
				int size = buf.getInt();
				// Each element follows its int32 byte count; slice gives the recursive call
				// exactly those bytes from its own position 0, and the outer position is moved
				// past them by hand. Example: after the 16-byte header, sizes sit at 16 and 40,
				// elements of 20 and 12 bytes at 20 and 44.
				dispatch(from, buf.slice(buf.position(), size), time);
				buf.position(buf.position() + size);
			}
			return;
		}
		String tags = readString(buf).substring(1);
		// The one-element array is a cursor shared with nested readArgs calls, so a [ ] array
		// advances the same tag position.
		Object[] args = readArgs(buf, tags, new int[] { 0 }).toArray();
		// Only the first matching entry is used; when several prefixes match, the map's iteration
		// order decides, not prefix length.
		for (Map.Entry<String, IOSCHandler> entry : handlers.entrySet()) {
			String prefix = entry.getKey();
			if (!address.equals(prefix) && !address.startsWith(prefix + "/")) continue;
			Object[] reply;
			try {
				// addrIdx counts the prefix's components: prefix /a splits to ["", "a"] (2),
				// address /a/b to ["", "a", "b"], so address[2] is "b".
				reply = entry.getValue().handle(from, address.split("/"), prefix.split("/").length,
						new StringBuilder(tags), timestamp, args);
			} catch (OSCException e) {
				reply = new Object[] { e.getError().name() };
			}
			if (reply != null) {
				try {
					send(from, address, reply);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return;
		}
		System.err.println("No OSC handler for " + address + " from " + from);
	}

	// ===========================================================================
	// Decoding
	// ===========================================================================

	static String readString(ByteBuffer buf) {
		int start = buf.position();
		int end = start;
		while (buf.get(end) != 0) end++;
		String result = new String(buf.array(), buf.arrayOffset() + start, end - start, StandardCharsets.UTF_8);
		// Skips the NUL and pads to the next multiple of four: "abc" ends at 3, giving (3+4)&~3 =
		// 4; "abcd" ends at 4, giving 8.
		buf.position((end + 4) & ~3);
		return result;
	}

	/** Reads arguments up to the end of tags or up to the ']' closing the array begun before pos. */
	static List<Object> readArgs(ByteBuffer buf, String tags, int[] pos) {
		List<Object> result = new ArrayList<>();
		while (pos[0] < tags.length()) {
			char tag = tags.charAt(pos[0]++);
			switch (tag) {
				case 'i' -> result.add(buf.getInt());
				case 'h' -> result.add(buf.getLong());
				case 'f' -> result.add(buf.getFloat());
				case 'd' -> result.add(buf.getDouble());
				case 's' -> result.add(readString(buf));
				case 'T' -> result.add(Boolean.TRUE);
				case 'F' -> result.add(Boolean.FALSE);
				case 'N' -> result.add(null);
				case '[' -> result.add(readArgs(buf, tags, pos).toArray());
				case ']' -> {
					return result;
				}
				default -> throw new IllegalArgumentException("Unsupported OSC type tag '" + tag + "'");
			}
		}
		return result;
	}

	// ===========================================================================
	// Encoding
	// ===========================================================================

	static byte[] encode(String address, Object[] args) throws IOException {
		// Arguments are buffered apart because the tag string, which precedes them in the packet,
		// is complete only after every argument was visited.
		StringBuilder tags = new StringBuilder(",");
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		writeArgs(args, tags, new DataOutputStream(data));
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		writeString(packet, address);
		writeString(packet, tags.toString());
		data.writeTo(packet);
		return packet.toByteArray();
	}

	private static void writeString(OutputStream out, String str) throws IOException {
		byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
		out.write(bytes);
		// Writes 1 to 4 NULs, never none, so the string is always terminated, matching
		// readString's padding.
		out.write(new byte[4 - bytes.length % 4]);
	}

	private static void writeArgs(Object[] args, StringBuilder tags, DataOutputStream out) throws IOException {
		for (Object arg : args) {
			if (arg == null) {
				tags.append('N');
			} else if (arg instanceof Integer) {
				tags.append('i');
				out.writeInt((Integer) arg);
			} else if (arg instanceof Long) {
				tags.append('h');
				out.writeLong((Long) arg);
			} else if (arg instanceof Float) {
				tags.append('f');
				out.writeFloat((Float) arg);
			} else if (arg instanceof Double) {
				tags.append('d');
				out.writeDouble((Double) arg);
			} else if (arg instanceof String) {
				tags.append('s');
				writeString(out, (String) arg);
			} else if (arg instanceof Boolean) {
				tags.append((Boolean) arg ? 'T' : 'F');
			} else if (arg instanceof Object[]) {
				tags.append('[');
				writeArgs((Object[]) arg, tags, out);
				tags.append(']');
			} else {
				throw new IllegalArgumentException("No OSC type for " + arg.getClass().getName());
			}
		}
	}
}
