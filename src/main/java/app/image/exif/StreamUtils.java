/*
 * Copies an input stream to an output stream in 8 KB chunks until end of stream, without closing
 * or flushing either stream.
 */
package app.image.exif;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {

	public static void copy(InputStream inputStream, OutputStream outputStream)
		throws IOException
	{
		byte[] buffer = new byte[8192];
		while (true) {
			int size = inputStream.read(buffer, 0, buffer.length);
			if (size == -1) {
				break;
			}
			outputStream.write(buffer, 0, size);
		}
	}

}
