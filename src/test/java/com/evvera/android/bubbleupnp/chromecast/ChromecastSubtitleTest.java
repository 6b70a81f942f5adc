/*
 * Converts an SRT subtitle to WebVTT with ChromecastRenderer.ChromecastSubtitle and uploads it to
 * a JDK HttpServer on loopback, which cast.subtitle.host points to. The server stores the body of
 * each upload it receives. The test then checks the WebVTT body and the returned link, which must
 * be on the same host under /subtitles/ and end in .vtt.
 */
package com.evvera.android.bubbleupnp.chromecast;

import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The part of the Play services Chromecast renderer that runs without Play services: an SRT
 * subtitle converted to WebVTT and uploaded to the subtitle host (here one on loopback).
 */
@RunWith(RobolectricTestRunner.class)
public class ChromecastSubtitleTest {

    @Test
    public void srtIsUploadedAsWebVtt() throws Exception {
        ByteArrayOutputStream uploaded = new ByteArrayOutputStream();
        // Port 0 lets the system choose a free port, which is read back through
        // getAddress().getPort(). Backlog 0 means the system default.
        HttpServer host = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        host.createContext("/subtitleupload", exchange -> {
            exchange.getRequestBody().transferTo(uploaded);
            // A length of -1 sends a 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        host.start();
        System.setProperty("cast.subtitle.host", "http://127.0.0.1:" + host.getAddress().getPort());
        try {
            ChromecastRenderer.ChromecastSubtitle subtitle = new ChromecastRenderer.ChromecastSubtitle("Film", "en", false,
                    "1\r\n0:00:01,500 --> 00:00:03,000 \r\nHello\r\n\r\n2\r\n00:00:04,000 --> 00:00:05,250\r\nWorld\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            String link = subtitle.upload();
            String body = uploaded.toString("UTF-8");
            assertTrue(body, body.contains("WEBVTT"));
            // Worked example: "0:00:01,500 --> 00:00:03,000 " becomes "0:00:01.500 -->
            // 00:00:03.000". The comma becomes a dot and the one-digit hour is kept.
            assertTrue(body, body.contains("0:00:01.500 --> 00:00:03.000"));
            // The CRLF after the second cue's times comes out as a single \n before "World".
            assertTrue(body, body.contains("00:00:04.000 --> 00:00:05.250\nWorld"));
            assertTrue(link, link.startsWith("http://127.0.0.1:" + host.getAddress().getPort() + "/subtitles/") && link.endsWith(".vtt"));
        } finally {
            // Clearing the property keeps the loopback host out of other tests in the same JVM.
            System.clearProperty("cast.subtitle.host");
            host.stop(0);
        }
    }
}
