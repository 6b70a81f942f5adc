/*
 * Runs a JDK HttpServer on the loopback address at a port the system picks, serving byte arrays
 * registered with put under their exact URL path and honouring the start offset of a Range header.
 * Tests build bodies with wav or read them with resource, hand the URL from put to the code under
 * test, and close the server when done. decodeAll drains an audio decoder so its output can be
 * compared with what was served.
 */
package com.evvera.android.bubbleupnp.renderer;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Media files served over loopback HTTP, with byte ranges ("bytes=N-") as a media server gives them. */
public class MediaFiles implements Closeable {

    /**
     * The test thread writes this map through put while the server's handler thread reads it, so
     * it is a concurrent map keyed by request path such as /a.wav.
     */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final HttpServer server;

    public MediaFiles() throws IOException {
        // Port 0 lets the system pick a free port, which put reads back to build URLs; a backlog
        // of 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            if (body == null) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Only the start offset is taken: for "bytes=100-199" the regex keeps 100, so the
            // reply still runs to the end of the file.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            // Example: a 1000-byte file asked for with bytes=100- gets status 206 and the 900
            // bytes from offset 100; with no Range header it gets 200 and all 1000 bytes.
            exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
            // a file under /live/ is sent without Content-Length, as a live stream is
            exchange.sendResponseHeaders(range == null ? 200 : 206, exchange.getRequestURI().getPath().startsWith("/live/") ? 0 : body.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, from, body.length - from);
            }
        });
        server.start();
    }

    public String put(String path, byte[] body) {
        files.put(path, body);
        // The URL uses the port the server actually bound, so it only works once the constructor
        // has started the server.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public static byte[] resource(String name) throws IOException {
        // Reads a file from the test classpath under /renderer/ whole into memory.
        try (InputStream in = MediaFiles.class.getResourceAsStream("/renderer/" + name)) {
            return in.readAllBytes();
        }
    }

    /** A 16-bit PCM WAV file with a LIST chunk between fmt and data; sample i of each channel is i. */
    public static byte[] wav(int sampleRate, int channels, int frames) {
        // A LIST chunk whose size field is 4 and holds only the INFO tag, so a reader has to skip
        // a chunk it does not use before reaching data.
        byte[] list = "LIST\4\0\0\0INFO".getBytes();
        int dataSize = frames * channels * 2;
        // Size is 12 bytes of RIFF header, 24 of fmt chunk (8 of header plus 16 of body), the LIST
        // chunk, 8 of data header and the samples; 2 channels and 10 frames give dataSize 40.
        ByteBuffer b = ByteBuffer.allocate(12 + 24 + list.length + 8 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8-byte header.
        b.put("RIFF".getBytes()).putInt(b.capacity() - 8).put("WAVE".getBytes());
        // Format tag 1 is PCM; byte rate is rate × channels × 2 and block align is channels × 2
        // for 16-bit samples.
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels).putInt(sampleRate)
                .putInt(sampleRate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
        b.put(list);
        b.put("data".getBytes()).putInt(dataSize);
        // Frame i holds the value i in every channel, cast to short, so values wrap to negative
        // once i passes 32767.
        for (int i = 0; i < frames; i++)
            for (int c = 0; c < channels; c++)
                b.putShort((short) i);
        return b.array();
    }

    /** Everything the decoder gives until the end of its stream. */
    public static byte[] decodeAll(AbstractAudioDecoder decoder) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The buffer is half the decoder's reported buffer size; each read may fill it only
        // partly, and reading stops when the decoder returns -1.
        byte[] buffer = new byte[decoder.getBufferSize() / 2];
        int n;
        while ((n = decoder.read(buffer)) != -1)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for exchanges still in progress.
        server.stop(0);
    }
}
