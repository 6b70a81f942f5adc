/*
 * doGet checks the extension and the hex-encoded id, makes sure the TIDAL client has a session,
 * and gets a stream URL through a per-servlet cache keyed by id and extension, where each entry
 * lasts one minute. It then either redirects the client to that URL or forwards the request to the
 * local proxy under an encoded URL, with a MIME type chosen from the extension. Any runtime
 * exception from the client ends as a 500 carrying a message; a RetrofitError is turned into a
 * user-facing one. The concurrent map lets parallel requests share the cache, and when two
 * requests both fetch, the later put wins.
 */
package com.evvera.android.bubbleupnp.mediaserver.servlet;

import com.evvera.android.bubbleupnp.BubbleUpnpApp;
import com.evvera.android.bubbleupnp.mediaserver.prefs.TidalPrefsActivity;
import com.evvera.tidal.TidalClient;
import com.evvera.upnp.servlets.JettyUtils;
import com.real1.bebin2tv.R;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import app.audio.CommonUtils;
import app.audio.ExpiringValue;

import org.apache.commons.lang3.StringUtils;
import org.jupnp.util.io.HexBin;

import retrofit.RetrofitError;

/**
 * Streams TIDAL tracks and videos of the library: /proxy/tidal/{hex of the id}.{flac|m4a|m3u8}.
 * Tracks get their stream URL at the quality of the settings (clamped to the subscription; m4a
 * asks for the AAC quality), videos theirs; the renderer is redirected to it, or it is proxied.
 */
public class TidalServlet extends RedirectOrProxyForwardServlet {
    private static final Logger log = Logger.getLogger(TidalServlet.class.getName());
    public static final String SERVLET_PATH = "/tidal";

    /**
     * One minute: requests within a minute for the same id and extension reuse a single stream URL
     * lookup.
     */
    private static final int STREAM_URL_EXPIRATION_MS = 60 * 1000;

    /**
     * Because the key includes the extension, one id asked for as .flac and as .m4a gets two
     * separate entries, each at its own quality.
     */
    final Map<String, ExpiringValue<TidalClient.StreamUrl>> _streamUrlCache = new ConcurrentHashMap<>();

    private static String withTidalPrefix(String s) {
        return String.format("Tidal: %s", s);
    }

    public static String getStreamPathSegment() {
        return "/proxy/tidal";
    }

    public static boolean isStreamPath(String path) {
        return path != null && path.startsWith(getStreamPathSegment());
    }

    private TidalClient.StreamUrl getCachedStreamUrl(TidalClient client, String id, String ext) {
        // The key has no separator: id 123 with m4a gives "123m4a".
        String key = id + ext;
        ExpiringValue<TidalClient.StreamUrl> cached = _streamUrlCache.get(key);
        // A missing or expired entry is fetched again and replaces the old one.
        if (cached == null || cached.isExpired()) {
            TidalClient.StreamUrl streamUrl;
            // m3u8 asks for a video stream; both audio choices pass through clampAudioQuality
            // before the track request.
            if ("m3u8".equals(ext)) {
                streamUrl = client.getVideoStreamUrl(id);
            } else {
                String quality = "m4a".equals(ext) ? TidalClient.QUALITY_HIGH : TidalPrefsActivity.getNetworkQuality();
                streamUrl = client.getTrackStreamUrl(id, client.clampAudioQuality(quality));
            }
            // A failing fetch throws before this point, so a failed lookup is not cached; a result
            // is cached even when its URL is empty.
            cached = new ExpiringValue<>(streamUrl, STREAM_URL_EXPIRATION_MS);
            _streamUrlCache.put(key, cached);
        }
        return cached.getValue();
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // Path info must start with a slash; the id is everything after it, up to the extension.
        if (request.getPathInfo() == null || !request.getPathInfo().startsWith("/")) {
            JettyUtils.badRequest(request, withTidalPrefix("no path"));
        }

        final String ext = CommonUtils.extensionOf(request.getPathInfo());
        if (!"flac".equals(ext) && !"m4a".equals(ext) && !"m3u8".equals(ext)) {
            JettyUtils.badRequest(request, withTidalPrefix("no valid file extension"));
        }

        String id = null;
        try {
            // The id is carried as hex of its UTF-8 bytes: path "/313233.flac" gives bytes 0x31
            // 0x32 0x33, so the id is "123".
            id = new String(HexBin.stringToBytes(CommonUtils.withoutExtension(request.getPathInfo().substring(1))), StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            JettyUtils.badRequest(request, withTidalPrefix("bad path: " + e));
        }
        if (StringUtils.isEmpty(id)) {
            JettyUtils.badRequest(request, withTidalPrefix("no valid id"));
        }

        TidalClient client = BubbleUpnpApp.getInstance().getTidalClient();
        // canLogin false means no account is set up, and no login is attempted.
        if (!client.canLogin()) {
            JettyUtils.sendInternalError(response, withTidalPrefix(BubbleUpnpApp.getInstance().getString(R.string.no_account_configured)));
            return;
        }

        try {
            // Login happens on the first request that needs a session; if it fails, the catch
            // below answers with 500.
            if (!client.hasSession()) {
                client.login();
            }
            TidalClient.StreamUrl streamUrl = getCachedStreamUrl(client, id, ext);
            String mediaUrl = streamUrl.url;
            // An empty URL is reported here and, having been cached, is returned again until the
            // entry expires.
            if (StringUtils.isEmpty(mediaUrl)) {
                JettyUtils.sendInternalError(response, withTidalPrefix("no stream found for id=" + id));
                return;
            }

            if (!useProxy(request, mediaUrl)) {
                log.info(withTidalPrefix(String.format("redirecting %s => %s", request.getPathInfo(), mediaUrl)));
                response.sendRedirect(mediaUrl);
                return;
            }

            // m3u8 maps to the HLS playlist type and m4a to audio/mp4; any other extension maps to
            // FLAC.
            String mime = "m3u8".equals(ext) ? "application/x-mpegurl" : "m4a".equals(ext) ? "audio/mp4" : "audio/x-flac";
            String proxyUrlPathInfo;
            try {
                proxyUrlPathInfo = "/" + _urlEncoder.encodeUrl(mediaUrl, mime, true);
            } catch (Exception e) {
                JettyUtils.sendInternalError(response, withTidalPrefix("failed to generate proxy url: " + e));
                return;
            }
            // useCircularBuffer is passed to the proxy servlet as a query parameter of the
            // forward.
            request.getRequestDispatcher(String.format("%s?%s", proxyUrlPathInfo, "useCircularBuffer")).forward(request, response);
        } catch (RuntimeException e) {
            // A null exception message is shown as the text "null".
            JettyUtils.sendInternalError(response, withTidalPrefix(e instanceof RetrofitError
                    ? TidalClient.extractUserError((RetrofitError) e) : String.valueOf(e.getMessage())));
        }
    }
}
