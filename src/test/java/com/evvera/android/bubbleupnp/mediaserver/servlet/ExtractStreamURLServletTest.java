/*
 * Checks ExtractStreamURLServlet end to end against the system's yt-dlp, linked to the path where
 * the servlet looks for its extractor. A Jetty server on loopback serves a test page and its audio
 * file, and also mounts the servlet. A request that carries the page's address must be redirected
 * with 302 to the audio file's absolute URL. A request without that address must get 400. The test
 * is skipped when /usr/bin/yt-dlp is not executable.
 */
package com.evvera.android.bubbleupnp.mediaserver.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Stream-URL extraction by the extractor program (Debian's yt-dlp) from a page served on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ExtractStreamURLServletTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Redirects are not followed, so the test can read the servlet's 302 and its Location header
     * itself.
     */
    private static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        return c;
    }

    @Test
    public void redirectsToTheStreamOfAPage() throws Exception {
        File ytDlp = new File("/usr/bin/yt-dlp");
        // A failed assumption marks the test as skipped instead of failed when the program is
        // absent.
        assumeTrue(ytDlp.canExecute());
        File extractor = ExtractStreamURLServlet.getExtractorFile();
        // The extractor's directory may not exist yet, and the link below needs its parent
        // directory.
        extractor.getParentFile().mkdirs();
        Files.createSymbolicLink(extractor.toPath(), ytDlp.toPath());
        // 1000 zero bytes; the extractor only needs the file to exist to report its URL.
        Files.write(new File(folder.getRoot(), "clip.mp3").toPath(), new byte[1000]);
        Files.write(new File(folder.getRoot(), "page.html").toPath(),
                "<html><head><title>Page</title></head><body><audio src=\"clip.mp3\"></audio></body></html>".getBytes(StandardCharsets.UTF_8));

        Server server = new Server();
        SelectChannelConnector connector = new SelectChannelConnector();
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        ServletHolder files = new ServletHolder(new DefaultServlet());
        files.setInitParameter("resourceBase", folder.getRoot().getPath());
        context.addServlet(files, "/*");
        context.addServlet(new ServletHolder(new ExtractStreamURLServlet()), ExtractStreamURLServlet.SERVLET_PATH);
        server.setHandler(context);
        server.start();
        try {
            String base = "http://127.0.0.1:" + connector.getLocalPort();
            // The page URL is encoded, so its own ':' and '/' reach the servlet intact as the url
            // parameter.
            HttpURLConnection c = open(base + "/extractstreamurl?url=" + URLEncoder.encode(base + "/page.html", "UTF-8"));
            assertEquals(302, c.getResponseCode());
            // The page's relative src "clip.mp3" must come back resolved against the page's
            // address.
            assertEquals(base + "/clip.mp3", c.getHeaderField("Location"));

            // a request without the page's address is refused
            assertEquals(400, open(base + "/extractstreamurl").getResponseCode());
        } finally {
            server.stop();
        }
    }
}
