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
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;

/** The ffmpeg servlets as the media server mounts them, running Debian's ffmpeg and ffprobe. */
@RunWith(RobolectricTestRunner.class)
public class FFmpegServletsTest {
    /**
     * Fresh for each test; its root is both where ffmpeg writes media and the DefaultServlet's
     * resource base.
     */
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

        /**
         * A fixed mask: the servlets see both binaries found, libx264, Matroska muxing and the
         * scale filter, and no other capability bit.
         */
        @Override
        public int getFFMPEGCapabilities() {
            return FFMPEGCapabilities.FFMPEG_FOUND | FFMPEGCapabilities.FFPROBE_FOUND | FFMPEGCapabilities.H264_ENCODER_LIBX264
                    | FFMPEGCapabilities.MATROSKA_ENCODER | FFMPEGCapabilities.SCALE_FILTER;
        }

        @Override
        public boolean getAllowCloudFfprobe() {
            return false;
        }

        @Override
        public String getRoutableServerIpAddressFor(String ipaddress) {
            // Whatever client address is asked about, the answer is the loopback address the
            // connector binds.
            return "127.0.0.1";
        }
    }

    /**
     * Fails the test, with the path as message, on any status but 200. The raw body comes back
     * through body[0], and the return value is that body decoded as ISO-8859-1. That charset maps
     * each byte to one char, so binary bodies such as a WAV header can still be matched as text.
     */
    private static String get(int port, String path, byte[][] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        assertEquals(path, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            body[0] = in.readAllBytes();
        }
        return new String(body[0], StandardCharsets.ISO_8859_1);
    }

    private Server server;
    private SelectChannelConnector connector;

    private void startServer() throws Exception {
        // Set before the servlets are constructed and the server is started.
        Config.INSTANCE = new HostConfig();
        server = new Server();
        connector = new SelectChannelConnector();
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
        // The PCM decoder gets its own context at CONTEXT_PATH; makeTranscodeUrlPath builds paths
        // under it.
        decode.setContextPath(FfmpegPCMDecodeServlet.CONTEXT_PATH);
        decode.addServlet(new ServletHolder(new FfmpegPCMDecodeServlet()), "/*");
        ServletContextHandler chromecast = new ServletContextHandler();
        chromecast.setContextPath("/chromecast");
        chromecast.addServlet(new ServletHolder(new ChromecastTranscodeServlet(new StringCodec())), "/transcode");
        // The collection routes by context path: /chromecast and the decode path reach their own
        // contexts, and everything else falls to the root context at /.
        ContextHandlerCollection contexts = new ContextHandlerCollection();
        contexts.addHandler(decode);
        contexts.addHandler(chromecast);
        contexts.addHandler(root);
        server.setHandler(contexts);
        server.start();
    }

    @org.junit.After
    public void stopServer() throws Exception {
        if (server != null)
            server.stop();
        // The config is static and shared, so it is cleared to keep HostConfig from reaching later
        // tests.
        Config.INSTANCE = null;
    }

    private void ffmpeg(String... args) throws Exception {
        // -v error limits ffmpeg to errors, which inheritIO shows on the test's console; a nonzero
        // exit fails the test.
        java.util.List<String> command = new java.util.ArrayList<>(Arrays.asList("/usr/bin/ffmpeg", "-v", "error"));
        command.addAll(Arrays.asList(args));
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    @Test
    public void transcodesForCastCutAtTheTrialLength() throws Exception {
        // Skips rather than fails on hosts without ffmpeg.
        assumeTrue(new File("/usr/bin/ffmpeg").canExecute());
        File media = new File(folder.getRoot(), "clip.avi");
        // A 30 s clip, long enough that a cut at the trial length shows in the output's duration.
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=30", "-f", "lavfi", "-i", "sine=duration=30",
                "-c:v", "mpeg4", "-c:a", "libmp3lame", media.getPath());
        startServer();
        byte[][] body = new byte[1][];
        // The servlet fetches this file over HTTP from the same server, so its URL is encoded to
        // travel as one query parameter.
        String url = URLEncoder.encode("http://127.0.0.1:" + connector.getLocalPort() + "/clip.avi", "UTF-8");
        get(connector.getLocalPort(), "/chromecast/transcode?testTrial=true&streamUrl=" + url, body);
        File out = new File(folder.getRoot(), "out.bin");
        Files.write(out.toPath(), body[0]);
        // the time of the last video packet: a piped stream carries no duration
        Process probe = new ProcessBuilder("/usr/bin/ffprobe", "-v", "error", "-select_streams", "v", "-show_entries", "packet=pts_time",
                "-of", "csv=p=0", out.getPath()).start();
        // ffprobe prints one pts_time per video packet, and the last one is taken as the stream's
        // length. Any comma the csv writer leaves on it is removed before parsing, and the check
        // allows 1.5 s either way.
        String[] times = new String(probe.getInputStream().readAllBytes()).trim().split("\\s+");
        double duration = Double.parseDouble(times[times.length - 1].replace(",", ""));
        // the 30 s clip is cut at the test trial length
        assertEquals(ChromecastTranscodeServlet.TEST_TRIAL_DURATION_SEC, duration, 1.5);
    }

    /**
     * Transcodes /ac3.mkv with the extra query appended and returns the audio stream's codec name
     * as ffprobe reports it. Each call writes its output to a new temporary file.
     */
    private String audioCodecOfTranscode(String query) throws Exception {
        byte[][] body = new byte[1][];
        String url = URLEncoder.encode("http://127.0.0.1:" + connector.getLocalPort() + "/ac3.mkv", "UTF-8");
        get(connector.getLocalPort(), "/chromecast/transcode?streamUrl=" + url + query, body);
        File out = folder.newFile();
        Files.write(out.toPath(), body[0]);
        Process probe = new ProcessBuilder("/usr/bin/ffprobe", "-v", "error", "-select_streams", "a", "-show_entries", "stream=codec_name",
                "-of", "csv=p=0", out.getPath()).start();
        return new String(probe.getInputStream().readAllBytes()).trim();
    }

    @Test
    public void aCastStreamKeepsItsAc3AudioOnlyWithPassthrough() throws Exception {
        assumeTrue(new File("/usr/bin/ffmpeg").canExecute());
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=3", "-f", "lavfi", "-i", "sine=duration=3",
                "-c:v", "mpeg4", "-c:a", "ac3", new File(folder.getRoot(), "ac3.mkv").getPath());
        startServer();
        // With passthrough asked for, the AC3 track is copied through; without it, the test
        // accepts either aac or mp3 as the re-encoded codec.
        assertEquals("ac3", audioCodecOfTranscode("&enableAC3Passthrough=true"));
        String transcoded = audioCodecOfTranscode("");
        assertTrue(transcoded, transcoded.equals("aac") || transcoded.equals("mp3"));
    }

    @Test
    public void probesExtractsSubtitlesAndDecodesToPcm() throws Exception {
        assumeTrue(new File("/usr/bin/ffmpeg").canExecute());
        File srt = folder.newFile("subs.srt");
        Files.write(srt.toPath(), "1\n00:00:00,000 --> 00:00:01,000\nHello subtitle\n".getBytes(StandardCharsets.UTF_8));
        File media = new File(folder.getRoot(), "tone.mkv");
        // -map 0 -map 1 keep both inputs, so the Matroska file holds the FLAC audio as stream 0
        // and the subtitle as stream 1.
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:duration=2", "-i", srt.getPath(), "-map", "0", "-map", "1",
                "-c:a", "flac", "-c:s", "srt", media.getPath());
        startServer();
        int port = connector.getLocalPort();
        String mediaUrl = "http://127.0.0.1:" + port + "/tone.mkv";
        String url = URLEncoder.encode(mediaUrl, "UTF-8");
        byte[][] body = new byte[1][];

        // ffprobe names an SRT track subrip, so the JSON must carry both codec names.
        String probe = get(port, "/ffprobe?format=json&url=" + url, body);
        assertTrue(probe, probe.contains("\"flac\"") && probe.contains("\"subrip\""));

        // index=1 picks the subtitle stream, the second one mapped.
        String subtitles = get(port, "/extractsub?index=1&url=" + url, body);
        assertTrue(subtitles, subtitles.contains("Hello subtitle"));

        String wav = get(port, FfmpegPCMDecodeServlet.makeTranscodeUrlPath(mediaUrl, "wav"), body);
        // RIFF and WAVE are compared through the ISO-8859-1 text. Worked: 2 × 44100 samples × 4
        // bytes a frame = 352800 bytes of data, with 4096 bytes of slack.
        assertTrue(wav.startsWith("RIFF") && wav.contains("WAVE"));
        // 2 s of 44.1 kHz 16-bit stereo after the 44-byte header
        assertEquals(2 * 44100 * 4, body[0].length - 44, 4 * 1024);
    }
}
