// Stand-in for the opensub4j fork (OpenSubtitles XML-RPC client; no registry serves the fork, whose
// members opensub4j 0.1.2 lacks): the OpenSubtitles hash of a file served over HTTP (its size plus
// the 64-bit little-endian words of its first and last 64 KiB), read with two range requests.
package com.github.wtekiela.opensub4j.file;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Locale;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;

public class URIHashCalculator {
    private static final int CHUNK = 64 * 1024;

    public static class HashResult {
        public final String hash;
        public final long streamSize;

        public HashResult(String hash, long streamSize) {
            this.hash = hash;
            this.streamSize = streamSize;
        }
    }

    public static HashResult calculate(HttpClient client, URI uri) throws IOException {
        long[] size = new long[1];
        long head = sumChunk(client, uri, 0, size);
        if (size[0] < 0)
            throw new IOException("opensubtitles hash: unknown stream size");
        long tail = sumChunk(client, uri, Math.max(0, size[0] - CHUNK), null);
        long hash = size[0] + head + tail;
        return new HashResult(String.format(Locale.ROOT, "%016x", hash), size[0]);
    }

    /** Sums the words of up to 64 KiB from offset; stores the stream size in size when given. */
    private static long sumChunk(HttpClient client, URI uri, long offset, long[] size) throws IOException {
        HttpGet get = new HttpGet(uri);
        get.setHeader("Range", "bytes=" + offset + "-" + (offset + CHUNK - 1));
        try {
            HttpResponse response = client.execute(get);
            int status = response.getStatusLine().getStatusCode();
            if (status != 206 && !(status == 200 && offset == 0))
                throw new IOException("opensubtitles hash: HTTP " + status + " for a range request");
            if (size != null)
                size[0] = streamSize(response, status);
            HttpEntity entity = response.getEntity();
            byte[] chunk = new byte[CHUNK];
            int length = 0;
            try (InputStream in = entity.getContent()) {
                int n;
                while (length < CHUNK && (n = in.read(chunk, length, CHUNK - length)) != -1)
                    length += n;
            }
            long sum = 0;
            for (int i = 0; i + 8 <= length; i += 8) {
                long word = 0;
                for (int b = 7; b >= 0; b--)
                    word = (word << 8) | (chunk[i + b] & 0xff);
                sum += word;
            }
            return sum;
        } finally {
            get.abort();
        }
    }

    private static long streamSize(HttpResponse response, int status) {
        if (status == 206) {
            Header range = response.getFirstHeader("Content-Range");
            if (range != null && range.getValue().contains("/")) {
                String total = range.getValue().substring(range.getValue().lastIndexOf('/') + 1).trim();
                if (!total.equals("*"))
                    return Long.parseLong(total);
            }
            return -1;
        }
        Header length = response.getFirstHeader("Content-Length");
        return length == null ? -1 : Long.parseLong(length.getValue().trim());
    }
}
