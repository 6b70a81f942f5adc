/*
 * Treats four buffer bytes as unsigned: all-ones bytes read as 4294967295, and writing 4294967296
 * keeps only the low 32 bits, storing 0.
 */
package com.evvera.castv2.utils;

import java.nio.ByteBuffer;

public class UnsignedInts {

	public static long readUnsignedInt(ByteBuffer buf) {
		return (long)buf.getInt() & 0xffffffffL;
	}

	public static void writeUnsignedInt(ByteBuffer buf, long value) {
		buf.putInt((int)(value & 0xffffffffL));
	}

}
