package org.welrano.utils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * URL text as sent over OSC: toUrl percent-encodes (UTF-8) every byte that is not printable ASCII, plus
 * space and '%', so the result is plain 7-bit text; fromUrl decodes %XX sequences and keeps everything
 * else, so fromUrl(toUrl(s)) equals s.
 */
public final class TextEncoding {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private TextEncoding() {
	}

	public static String toUrl(String text) {
		StringBuilder sb = new StringBuilder();
		for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
			int c = b & 0xFF;
			if (c > 0x20 && c < 0x7F && c != '%') {
				sb.append((char) c);
			} else {
				sb.append('%').append(HEX[c >> 4]).append(HEX[c & 0xF]);
			}
		}
		return sb.toString();
	}

	public static String fromUrl(String text) {
		StringBuilder sb = new StringBuilder();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (c == '%' && i + 2 < text.length() && hex(text.charAt(i + 1)) >= 0 && hex(text.charAt(i + 2)) >= 0) {
				bytes.write(hex(text.charAt(i + 1)) * 16 + hex(text.charAt(i + 2)));
				i += 3;
			} else {
				// A run of encoded bytes ends here and is decoded as UTF-8.
				sb.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				bytes.reset();
				sb.append(c);
				i++;
			}
		}
		sb.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
		return sb.toString();
	}

	private static int hex(char c) {
		return c < 0x80 ? Character.digit(c, 16) : -1;
	}
}
