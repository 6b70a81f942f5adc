/*
 * Runs ExternalProxyServlet as LocalMediaServer mounts it, in front of a Jetty DefaultServlet that
 * serves temporary files on loopback. The test first builds a proxied URL with the server's
 * buildUrl and checks that a byte range passes through both servers intact. It then checks that an
 * empty upstream body still completes the client's request, and that a token the server never
 * issued is refused with 400. The upstream server is started first and stopped last, after the
 * media server has shut down.
 */
package com.evvera.android.bubbleupnp.mediaserver.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.evvera.android.bubbleupnp.AndroidUpnpService;
import com.evvera.android.bubbleupnp.mediaserver.LocalMediaServer;
import com.real1.bebin2tv.R;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.jupnp.model.types.UDN;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;

import app.audio.StringCodec;
import app.upnp.LoopbackUpnp;

/** ExternalProxyServlet as the local media server mounts it, in front of an upstream on this machine. */
@RunWith(RobolectricTestRunner.class)
public class ExternalProxyServletTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void forwardsARangedGetAndRefusesAnUnknownToken() throws Exception {
        // Each byte is i*7 truncated to a byte, so byte 100 holds 700 & 0xff = 188 and the
        // compared slice is not all zeros.
        byte[] bytes = new byte[5000];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) (i * 7);
        File upstreamRoot = folder.newFolder("upstream");
        Files.write(new File(upstreamRoot, "track.mp3").toPath(), bytes);
        // A zero-length file for the empty-body case further down.
        Files.write(new File(upstreamRoot, "empty.mp3").toPath(), new byte[0]);
        Server upstream = new Server();
        SelectChannelConnector connector = new SelectChannelConnector();
        connector.setHost("127.0.0.1");
        // Port 0 lets the system choose a free port, which is read back with getLocalPort when the
        // URL is built.
        connector.setPort(0);
        upstream.addConnector(connector);
        ServletContextHandler files = new ServletContextHandler();
        files.setResourceBase(upstreamRoot.getPath());
        files.addServlet(DefaultServlet.class, "/");
        upstream.setHandler(files);
        upstream.start();

        // The service is built without its lifecycle being run; LocalMediaServer is given it as
        // its owner.
        AndroidUpnpService service = Robolectric.buildService(AndroidUpnpService.class).get();
        try (LoopbackUpnp upnp = new LoopbackUpnp()) {
            // The media server is published over the loopback UPnP stack with a fresh random UDN.
            // The StringCodec is what its buildUrl uses to turn upstream URLs into proxy tokens.
            LocalMediaServer server = new LocalMediaServer(service, upnp.deviceHost, "Proxy test", R.drawable.ic_launcher,
                    58151, new UDN(UUID.randomUUID()), new StringCodec());
            try {
                String upstreamUrl = "http://127.0.0.1:" + connector.getLocalPort() + "/track.mp3";
                // Turns the upstream URL and its MIME type into a token URL under the server's
                // /proxy path.
                String proxied = server.buildUrl("/proxy", upstreamUrl, "audio/mpeg", true);

                HttpURLConnection c = (HttpURLConnection) new URL(proxied).openConnection();
                // The range is inclusive, so 100-199 is 100 bytes, which is why the expected slice
                // is copyOfRange(bytes, 100, 200).
                c.setRequestProperty("Range", "bytes=100-199");
                assertEquals(206, c.getResponseCode());
                // The total of 5000 shows that the upstream file's full length is reported through
                // the proxy.
                assertEquals("bytes 100-199/5000", c.getHeaderField("Content-Range"));
                try (InputStream in = c.getInputStream()) {
                    assertArrayEquals(Arrays.copyOfRange(bytes, 100, 200), in.readAllBytes());
                }

                // an empty body through the circular buffer still completes the client's request
                HttpURLConnection empty = (HttpURLConnection) new URL(server.buildUrl("/proxy",
                        "http://127.0.0.1:" + connector.getLocalPort() + "/empty.mp3", "audio/mpeg", true) + "?useCircularBuffer=1").openConnection();
                // Makes the read fail after 5 s instead of hanging if the proxy never ends the
                // empty response.
                empty.setReadTimeout(5000);
                assertEquals(200, empty.getResponseCode());
                try (InputStream in = empty.getInputStream()) {
                    assertEquals(0, in.readAllBytes().length);
                }

                // This token was never produced by buildUrl, so the proxy cannot resolve it to an
                // upstream URL and answers 400.
                HttpURLConnection unknown = (HttpURLConnection) new URL(server.buildUrl("127.0.0.1", "/proxy/unknowntoken.mp3")).openConnection();
                assertEquals(400, unknown.getResponseCode());
            } finally {
                // Shut down in this order so the proxy is gone before its upstream stops; the
                // LoopbackUpnp is closed after both by the enclosing try-with-resources.
                server.shutdown();
                upstream.stop();
            }
        }
    }
}
