// Stand-in for fast-md5 (com.twmacinta:fast-md5, served by no registry): an input stream that
// digests, with MD5, every byte read through it.
package com.twmacinta.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5InputStream extends FilterInputStream {
    private final MessageDigest digest = MD5.newDigest();

    public MD5InputStream(InputStream in) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        int c = in.read();
        if (c != -1)
            digest.update((byte) c);
        return c;
    }

    @Override
    public int read(byte[] bytes, int offset, int length) throws IOException {
        int count = in.read(bytes, offset, length);
        if (count > 0)
            digest.update(bytes, offset, count);
        return count;
    }

    /** The digest of the bytes read so far. */
    public byte[] hash() {
        try {
            return ((MessageDigest) digest.clone()).digest();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
