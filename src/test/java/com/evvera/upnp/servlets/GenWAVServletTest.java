/*
 * Mounts GenWAVServlet alone under /genwav in an embedded Jetty and requests half a second of 8
 * kHz mono 16-bit audio. It checks the body length, the Content-Length and the fields of the
 * 44-byte WAV header.
 */
package com.evvera.upnp.servlets;

import static org.junit.Assert.assertEquals;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** GenWAVServlet mounted as LocalMediaServer mounts it: a silent WAV of the asked length. */
public class GenWAVServletTest {

    @Test
    public void servesAWavOfTheAskedLengthWithItsHeader() throws Exception {
        // off Android: the media server's tests leave Jetty's log class set to the Android log
        org.eclipse.jetty.util.log.Log.setLog(new org.eclipse.jetty.util.log.StdErrLog());
        Server server = new Server();
        SelectChannelConnector connector = new SelectChannelConnector();
        connector.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port, read back through getLocalPort once the server
        // has started.
        connector.setPort(0);
        server.addConnector(connector);
        ServletContextHandler genWavContext = new ServletContextHandler();
        genWavContext.setContextPath("/genwav");
        genWavContext.addServlet(new ServletHolder(new GenWAVServlet()), "/*");
        server.setHandler(genWavContext);
        server.start();
        try {
            URL url = new URL("http://127.0.0.1:" + connector.getLocalPort()
                    + "/genwav/silence.wav?channels=1&bitsPerSample=16&samplerate=8000&durationMs=500");
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            assertEquals(200, c.getResponseCode());
            assertEquals("audio/wav", c.getContentType());
            byte[] body;
            try (InputStream in = c.getInputStream()) {
                body = in.readAllBytes();
            }
            // Worked: 8000 samples a second × 2 bytes × 0.5 s = 8000 bytes, so the whole file is
            // 8044 bytes.
            int data = 8000 * 2 / 2; // 8000 Hz, mono, 2 bytes a sample, half a second
            assertEquals(44 + data, body.length);
            assertEquals(44 + data, c.getContentLength());
            // RIFF header fields are little-endian.
            ByteBuffer header = ByteBuffer.wrap(body, 0, 44).order(ByteOrder.LITTLE_ENDIAN);
            assertEquals("RIFF", new String(body, 0, 4, "US-ASCII"));
            // The RIFF chunk size counts everything after its own first 8 bytes: 8044 − 8 = 36 +
            // 8000.
            assertEquals(36 + data, header.getInt(4));
            assertEquals("WAVE", new String(body, 8, 4, "US-ASCII"));
            assertEquals(1, header.getShort(22)); // channels
            assertEquals(8000, header.getInt(24)); // sample rate
            // Byte rate = 8000 Hz × 1 channel × 2 bytes = 16000.
            assertEquals(16000, header.getInt(28)); // byte rate
            assertEquals(16, header.getShort(34)); // bits per sample
            assertEquals("data", new String(body, 36, 4, "US-ASCII"));
            assertEquals(data, header.getInt(40));
        } finally {
            // Stops Jetty even when an assertion fails.
            server.stop();
        }
    }
}
