/*
 * Holds two shared byte arrays, of 32 and 16 bytes.
 */
package com.evvera.android.utils;

public class ByteTables {
    public final static byte [] PRIMARY_BYTES = new byte[32];
    public final static byte [] SECONDARY_BYTES = new byte[16];
}
