/*
 * Answers the ffmpeg servlets' configuration queries for the Android app. The HTTP client and the
 * ffmpeg file come from the app. The capability bitmask is built on the first request by running
 * ffmpeg listings and an ffprobe check, then cached. Server addresses are resolved through the
 * owning LocalMediaServer's connectors, and cloud ffprobe is always off.
 */
package com.evvera.android.bubbleupnp.mediaserver;

import com.evvera.android.bubbleupnp.AppUtils;
import com.evvera.android.bubbleupnp.BubbleUpnpApp;
import com.evvera.upnp.servlets.Config;
import com.evvera.upnp.servlets.FFMPEGCapabilities;
import com.evvera.upnp.servlets.FFMpegUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Logger;

import cz.msebera.android.httpclient.client.HttpClient;

/**
 * The ffmpeg servlets' settings on Android: the app's HTTP client, the ffmpeg binary the app ships
 * (nativeLibraryDir/libffmpeg.so, which also answers as ffprobe with --ffprobe), its capabilities
 * read once from what it prints, and this media server's address for a client.
 */
public class AndroidConfig extends Config {
    private static final Logger log = Logger.getLogger(AndroidConfig.class.getName());
    private final LocalMediaServer mediaServer;
    /**
     * Null until the first getFFMPEGCapabilities call fills it; it is never reset afterwards.
     */
    private Integer capabilities;

    public AndroidConfig(LocalMediaServer mediaServer) {
        this.mediaServer = mediaServer;
    }

    @Override
    public HttpClient getHttpClient() {
        return BubbleUpnpApp.getInstance2().getHttpClient();
    }

    @Override
    public File getFFmpegExecutable() {
        // A file set in AppUtils.ffmpegFile takes precedence over the native library directory.
        if (AppUtils.ffmpegFile != null)
            return AppUtils.ffmpegFile;
        return new File(BubbleUpnpApp.getInstance2().getApplicationInfo().nativeLibraryDir, AppUtils.ffmpegLibName);
    }

    /**
     * Returns the listing's text, or logs and returns null when running ffmpeg fails, so one
     * failed listing does not stop the others from being collected.
     */
    private static String output(String... args) {
        try {
            return FFMpegUtils.getFFmpegTextOuput(Arrays.asList(args));
        } catch (IOException e) {
            log.warning(String.format("ffmpeg %s: %s", args[0], e));
            return null;
        }
    }

    @Override
    public synchronized int getFFMPEGCapabilities() {
        // The method is synchronized around this null check, so concurrent callers run the probes
        // once and all get the same cached value.
        if (capabilities == null) {
            int caps = FFMPEGCapabilities.parse(output("-hide_banner", "-codecs"), output("-hide_banner", "-muxers"),
                    output("-hide_banner", "-filters"), output("-hide_banner", "-bsfs"), output("-hide_banner", "-hwaccels"),
                    output("-hide_banner", "-h", "full"));
            try {
                // The FFPROBE_FOUND bit is added only when "ffprobe -version" runs without an
                // IOException; its output is ignored.
                FFMpegUtils.getFFmpegTextOuput("ffprobe", Arrays.asList("-version"));
                caps |= FFMPEGCapabilities.FFPROBE_FOUND;
            } catch (IOException e) {
                log.warning("ffprobe: " + e);
            }
            capabilities = caps;
            log.info(String.format("ffmpeg capabilities: %d", caps));
        }
        return capabilities;
    }

    @Override
    public boolean getAllowCloudFfprobe() {
        return false;
    }

    @Override
    public String getRoutableServerIpAddressFor(String ipaddress) {
        org.eclipse.jetty.server.Connector connector = mediaServer.findConnectorForAddress(ipaddress);
        // Uses the host of the connector matched to the client address, falling back to the
        // server's LAN address when none matches.
        return connector != null ? connector.getHost() : mediaServer.getLanAddress();
    }

    @Override
    public boolean isAndroid() {
        return true;
    }
}
