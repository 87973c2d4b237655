/*
 * Stand-in for kobjects' Base64 (shipped with ksoap2, not served here): decodes standard Base64
 * text, skipping white space.
 */
package org.kobjects.base64;

import java.io.ByteArrayOutputStream;

/**
 * Packs six bits per alphabet character and writes a byte whenever eight or more have gathered.
 */
public class Base64 {

	private static final String ALPHABET =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	public static byte[] decode(String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(text.length() * 3 / 4);
		int buffer = 0;
		int bits = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '=') {
				break;
			}
			int value = ALPHABET.indexOf(c);
			if (value < 0) {
				if (Character.isWhitespace(c)) {
					continue;
				}
				throw new IllegalArgumentException("not Base64: " + c);
			}
			buffer = (buffer << 6) | value;
			bits += 6;
			if (bits >= 8) {
				bits -= 8;
				out.write((buffer >> bits) & 0xFF);
			}
		}
		return out.toByteArray();
	}
}
