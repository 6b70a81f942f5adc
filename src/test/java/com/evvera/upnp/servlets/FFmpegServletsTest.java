package com.evvera.upnp.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;

/** The ffmpeg servlets as the media server mounts them, running Debian's ffmpeg and ffprobe. */
@RunWith(RobolectricTestRunner.class)
public class FFmpegServletsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The servlets' settings off Android: ffmpeg and ffprobe from /usr/bin. */
    static class HostConfig extends Config {
        @Override
        public HttpClient getHttpClient() {
            return HttpClients.createDefault();
        }

        @Override
        public File getFFmpegExecutable() {
            return new File("/usr/bin/ffmpeg");
        }

        @Override
        public int getFFMPEGCapabilities() {
            return FFMPEGCapabilities.FFMPEG_FOUND | FFMPEGCapabilities.FFPROBE_FOUND;
        }

        @Override
        public boolean getAllowCloudFfprobe() {
            return false;
        }

        @Override
        public String getRoutableServerIpAddressFor(String ipaddress) {
            return "127.0.0.1";
        }
    }

    private static String get(int port, String path, byte[][] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        assertEquals(path, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            body[0] = in.readAllBytes();
        }
        return new String(body[0], StandardCharsets.ISO_8859_1);
    }

    @Test
    public void probesExtractsSubtitlesAndDecodesToPcm() throws Exception {
        assumeTrue(new File("/usr/bin/ffmpeg").canExecute());
        File srt = folder.newFile("subs.srt");
        Files.write(srt.toPath(), "1\n00:00:00,000 --> 00:00:01,000\nHello subtitle\n".getBytes(StandardCharsets.UTF_8));
        File media = new File(folder.getRoot(), "tone.mkv");
        Process p = new ProcessBuilder("/usr/bin/ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=2",
                "-i", srt.getPath(), "-map", "0", "-map", "1", "-c:a", "flac", "-c:s", "srt", media.getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());

        Config.INSTANCE = new HostConfig();
        Server server = new Server();
        SelectChannelConnector connector = new SelectChannelConnector();
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        ServletContextHandler root = new ServletContextHandler();
        root.setContextPath("/");
        ServletHolder files = new ServletHolder(new DefaultServlet());
        files.setInitParameter("resourceBase", folder.getRoot().getPath());
        root.addServlet(files, "/*");
        root.addServlet(new ServletHolder(new FFProbeServlet(new StringCodec())), "/ffprobe");
        root.addServlet(new ServletHolder(new ExtractSubtitleServlet(new StringCodec())), "/extractsub");
        ServletContextHandler decode = new ServletContextHandler();
        decode.setContextPath(FfmpegPCMDecodeServlet.CONTEXT_PATH);
        decode.addServlet(new ServletHolder(new FfmpegPCMDecodeServlet()), "/*");
        ContextHandlerCollection contexts = new ContextHandlerCollection();
        contexts.addHandler(decode);
        contexts.addHandler(root);
        server.setHandler(contexts);
        server.start();
        try {
            int port = connector.getLocalPort();
            String mediaUrl = "http://127.0.0.1:" + port + "/tone.mkv";
            String url = URLEncoder.encode(mediaUrl, "UTF-8");
            byte[][] body = new byte[1][];

            String probe = get(port, "/ffprobe?format=json&url=" + url, body);
            assertTrue(probe, probe.contains("\"flac\"") && probe.contains("\"subrip\""));

            String subtitles = get(port, "/extractsub?index=1&url=" + url, body);
            assertTrue(subtitles, subtitles.contains("Hello subtitle"));

            String wav = get(port, FfmpegPCMDecodeServlet.makeTranscodeUrlPath(mediaUrl, "wav"), body);
            assertTrue(wav.startsWith("RIFF") && wav.contains("WAVE"));
            // 2 s of 44.1 kHz 16-bit stereo after the 44-byte header
            assertEquals(2 * 44100 * 4, body[0].length - 44, 4 * 1024);
        } finally {
            server.stop();
            Config.INSTANCE = null;
        }
    }
}
