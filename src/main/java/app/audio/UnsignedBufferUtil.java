/*
 * Reads and writes unsigned 32- and 16-bit values on a ByteBuffer by masking to the low bits, so
 * four 0xFF bytes read as 4294967295, not -1.
 */
package app.audio;

import java.nio.ByteBuffer;

public class UnsignedBufferUtil {

	public static long readUnsignedInt(ByteBuffer bb) {
		return (long)bb.getInt() & 0xFFFFFFFFL;
	}

	public static void writeUnsignedInt(ByteBuffer imageFile, long timeMillis) {

		imageFile.putInt((int) (timeMillis & 0xFFFFFFFFL));
	}

	public static void writeUnsignedShort(ByteBuffer buffer, int value) {

		buffer.putShort((short) (value & 0xFFFF));
	}



}
