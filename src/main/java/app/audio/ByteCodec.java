package app.audio;

import net.iharder.Base64;

import java.io.IOException;

/**
 * Base64 of bytes. The options are Base64's: 16 (URL_SAFE) gives a text fit for a URL path, 18
 * (URL_SAFE | GZIP) compresses first; decoding undoes the compression by itself.
 */
public class ByteCodec {

	public static String encode(byte[] data) {
		return Base64.encodeBytes(data);
	}

	public static String encode(byte[] data, int options) {
		try {
			return Base64.encodeBytes(data, options);
		} catch (IOException e) {
			// only compressing can fail, and it works in memory
			throw new IllegalStateException(e);
		}
	}

	public static byte[] decode(String text) throws IOException {
		return Base64.decode(text);
	}

	public static byte[] decode(String text, int options) throws IOException {
		return Base64.decode(text, options);
	}
}
