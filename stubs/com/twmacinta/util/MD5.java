// Stand-in for fast-md5 (com.twmacinta:fast-md5, served by no registry): MD5 over
// java.security.MessageDigest. There is no native library, so initNativeLibrary loads nothing.
package com.twmacinta.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
    private final MessageDigest digest = newDigest();

    static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized boolean initNativeLibrary(boolean disallowLibLoading) {
        return false;
    }

    public void Update(String s, String charsetName) throws UnsupportedEncodingException {
        digest.update(s.getBytes(charsetName));
    }

    /** The digest of what was given so far; the state stays as it is. */
    byte[] Final() {
        try {
            return ((MessageDigest) digest.clone()).digest();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String asHex() {
        return asHex(Final());
    }

    public static String asHex(byte[] hash) {
        StringBuilder buf = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            buf.append(Character.forDigit((b >> 4) & 0xf, 16));
            buf.append(Character.forDigit(b & 0xf, 16));
        }
        return buf.toString();
    }
}
