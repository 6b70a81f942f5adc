/*
 * Decodes percent-encoded bytes to text: each %XY escape becomes one byte, other bytes are copied
 * as they are, and all bytes are read as UTF-8.
 */
package app.core.common.util.codec;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Undoes percent-encoding (as app.audio.UrlEncoder writes it) of UTF-8 text. '+' stays a plus.
 */
public class UrlDecoder {

	public static String decode(byte[] encoded) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(encoded.length);
		for (int i = 0; i < encoded.length; i++) {
			byte b = encoded[i];
			if (b == '%') {
				// An escape needs two more bytes, so "%4" at the end throws.
				if (i + 2 >= encoded.length)
					throw new IllegalArgumentException("incomplete escape at " + i);
				int high = Character.digit(encoded[i + 1], 16);
				int low = Character.digit(encoded[i + 2], 16);
				if (high < 0 || low < 0)
					throw new IllegalArgumentException("bad escape at " + i);
				// "%C3%A9" writes bytes 0xC3 and 0xA9, which decode together as "é".
				out.write((high << 4) | low);
				i += 2;
			} else {
				out.write(b);
			}
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
