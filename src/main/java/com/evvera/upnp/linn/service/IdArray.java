/*
 * Decodes a byte buffer of 4-byte big-endian values into a list of ids, leaving out zero entries.
 */
package com.evvera.upnp.linn.service;

import java.util.ArrayList;
import java.util.logging.Logger;

public class IdArray {
    public static class Internal {
        public long token;
        public byte[] idArrayBytes;

        public static final String fieldNames[] = {"token", "idArrayBytes"};
    }

    private static final Logger log = Logger.getLogger(IdArray.class.getName());
    public ArrayList<Long> ids;

    /**
     * A null buffer gives an empty list and a length that is not a multiple of 4 gives null. For
     * example, bytes 00 00 00 05 00 00 00 00 give [5], because the zero entry is dropped.
     */
    public static ArrayList<Long> parseIds(byte[] buf) {
        ArrayList<Long> ids = new ArrayList<Long>();
        if (buf == null)
            return ids;
        if (buf.length % 4 != 0) {
            log.warning("IdArray length not a multiple of 4");
            return null;
        }
        for (int i = 0; i < buf.length; i += 4) {
            long id = ((buf[i] & 0xFF) << 24) | ((buf[i + 1] & 0xFF) << 16) | ((buf[i + 2] & 0xFF) << 8) | (buf[i + 3] & 0xFF);
            if (id != 0)
                ids.add(id);
        }
        return ids;
    }

    public IdArray(final Internal internal) {
        long token = internal.token;

        // A null from parseIds becomes an empty list, so ids is never null once construction
        // finishes.
        ids = parseIds(internal.idArrayBytes);
        if (ids == null) {
            log.warning("invalid IdArray: null");
            ids = new ArrayList<Long>();
        }
    }

}
