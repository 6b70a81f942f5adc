/*
 * Mounts TransparentProxyServlet under /transparentproxy beside a DefaultServlet that serves a
 * temporary file, both in one Jetty server on loopback. A StringCodec encodes the file's URL into
 * a token and is also put into the proxy's context as ATTR_URL_ENCODER, so the servlet decodes
 * tokens with the same instance that made them. A ranged GET on the token URL must come back as
 * 206 with the file's own Content-Range and exactly the requested bytes.
 */
package com.evvera.android.bubbleupnp.mediaserver.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.audio.StringCodec;

/** The media server's transparent proxy relays a remembered URL, a byte range included. */
@RunWith(RobolectricTestRunner.class)
public class TransparentProxyServletTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void relaysARangeOfTheTarget() throws Exception {
        // Each byte is i*7 truncated to a byte, for example byte 1000 is 7000 & 0xff = 88, so the
        // compared range has varied content.
        byte[] bytes = new byte[3000];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) (i * 7);
        Files.write(new File(folder.getRoot(), "track.flac").toPath(), bytes);

        Server server = new Server();
        SelectChannelConnector connector = new SelectChannelConnector();
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        StringCodec codec = new StringCodec();
        ServletContextHandler proxy = new ServletContextHandler();
        proxy.setContextPath("/transparentproxy");
        // Set before start so the servlet can find the codec when it handles the request below.
        proxy.getServletContext().setAttribute("ATTR_URL_ENCODER", codec);
        proxy.addServlet(new ServletHolder(new TransparentProxyServlet()), "/*");
        ServletContextHandler files = new ServletContextHandler();
        files.setContextPath("/");
        ServletHolder fileServlet = new ServletHolder(new DefaultServlet());
        fileServlet.setInitParameter("resourceBase", folder.getRoot().getPath());
        files.addServlet(fileServlet, "/*");
        // Routes requests by context path: /transparentproxy/... goes to the proxy and everything
        // else goes to the file server, which is the target the proxy fetches from.
        ContextHandlerCollection contexts = new ContextHandlerCollection();
        contexts.addHandler(proxy);
        contexts.addHandler(files);
        server.setHandler(contexts);
        server.start();
        try {
            String base = "http://127.0.0.1:" + connector.getLocalPort();
            // The token carries the target URL, its MIME type and a flag, and only this codec
            // instance can decode it.
            String token = codec.encodeUrl(base + "/track.flac", "audio/flac", true);
            HttpURLConnection c = (HttpURLConnection) new URL(base + "/transparentproxy/" + token).openConnection();
            // Range 1000-1499 is inclusive, which is 500 bytes and matches copyOfRange(bytes,
            // 1000, 1500).
            c.setRequestProperty("Range", "bytes=1000-1499");
            assertEquals(206, c.getResponseCode());
            assertEquals("bytes 1000-1499/3000", c.getHeaderField("Content-Range"));
            try (InputStream in = c.getInputStream()) {
                assertArrayEquals(Arrays.copyOfRange(bytes, 1000, 1500), in.readAllBytes());
            }
        } finally {
            server.stop();
        }
    }
}
