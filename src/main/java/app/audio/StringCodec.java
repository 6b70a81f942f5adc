/*
 * Converts strings through ByteCodec, using the platform default charset for both the
 * string-to-bytes and bytes-to-string steps.
 */
package app.audio;

import java.io.IOException;

public class StringCodec extends StringTransformer {

	@Override
	public String fromEncoded(String encoded) throws IOException {
		return new String(ByteCodec.decode(encoded, 16));
	}

	@Override
	public String toEncoded(String decoded) throws IOException {
		return ByteCodec.encode(decoded.getBytes(), 18);
	}
}
