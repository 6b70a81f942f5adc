/*
 * Serves Qobuz tracks requested as /<encoded id>.flac or .mp3. The path is decoded into a track
 * id, and the account's client logs in if it holds no user token. A stream URL for the chosen
 * quality is then fetched through a 60-second per-servlet cache. A request with a probe parameter
 * only gets the stream description back in a header. Otherwise the stream start is reported and
 * the client is either redirected to the stream URL or forwarded to the proxy; in the proxied case
 * the stream end is reported once the proxied response completes.
 */
package com.evvera.android.bubbleupnp.mediaserver.servlet;

import com.evvera.android.bubbleupnp.BubbleUpnpApp;
import com.evvera.android.bubbleupnp.mediaserver.prefs.QobuzPrefsActivity;
import com.evvera.qobuz.QobuzClient;
import com.evvera.upnp.servlets.JettyUtils;
import com.google.gson.Gson;
import com.real1.bebin2tv.R;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import app.audio.ExpiringValue;
import app.audio.CommonUtils;
import app.audio.StopWatch;
import app.audio.ByteCodec;


import retrofit.RetrofitError;

import org.eclipse.jetty.continuation.Continuation;
import org.eclipse.jetty.continuation.ContinuationListener;
import org.eclipse.jetty.continuation.ContinuationSupport;

import org.apache.commons.lang3.StringUtils;

public class QobuzServlet extends RedirectOrProxyForwardServlet {
    private static final Logger log = Logger.getLogger(QobuzServlet.class.getName());
    public static final String SERVLET_PATH = "/qobuz";
    public static final String STREAM_QUALITY_HEADER = "StreamQuality";

    /**
     * Lifetime of a cached stream URL, 60 * 1000 ms: a URL fetched at second 0 is reused until
     * second 60 and fetched again after that.
     */
    private static final int STREAM_URL_EPIRATION_MS = 60 * 1000;

    /**
     * Whether the next probe of a sample stream shows a toast. After one toast it stays true only
     * when the credentials report mobile streaming, so the extract notice appears once per servlet
     * instance while the mobile notice repeats on every probe.
     */
    boolean _showExtractToast = true;

    private static String withQobuzPrefix(String s) {
        return String.format("Qobuz: %s", s);
    }
    /**
     * Stream URLs keyed by track id followed by quality, in a concurrent map because servlet
     * requests run on several threads; this class replaces expired entries rather than removing
     * them.
     */
    Map<String, ExpiringValue<QobuzClient.StreamUrl>> _streamUrlCache = new ConcurrentHashMap<>();

    /**
     * Returns the cached stream URL for the id and quality, calling getFileUrl only when nothing
     * is cached or the cached entry has expired. The fetched value replaces the old entry and the
     * fetch time is logged. Key example: id 1234 with quality 5 gives key 12345. Errors from
     * getFileUrl propagate and leave the cache as it was.
     */
    private QobuzClient.StreamUrl getCachedStreamUrl(QobuzClient qobuzClient, String id, String quality) throws IOException, RetrofitError {
        StopWatch stopWatch = new StopWatch();

        String key = id + quality;
        ExpiringValue<QobuzClient.StreamUrl> expiringStreamUrl = _streamUrlCache.get(key);
        if (expiringStreamUrl == null || expiringStreamUrl.isExpired()) {
            QobuzClient.StreamUrl streamUrl = qobuzClient.getFileUrl(id, quality);
            expiringStreamUrl = new ExpiringValue<>(streamUrl, STREAM_URL_EPIRATION_MS);
            _streamUrlCache.put(key, expiringStreamUrl);
            stopWatch.logElapsed(withQobuzPrefix("getCachedStreamUrl()"));
        }
        return expiringStreamUrl.getValue();
    }

    public static String getStreamPathSegment() {
        return "/proxy/qobuz";
    }

    /**
     * True for non-null paths beginning with /proxy/qobuz, the segment returned by
     * getStreamPathSegment.
     */
    public static boolean isStreamPath(String path) {
        return path != null && path.startsWith(getStreamPathSegment());
    }

    @Override
    public void doGet(
            final HttpServletRequest request,
            final HttpServletResponse response
    ) throws IOException, ServletException {

        if(request.getPathInfo() == null || !request.getPathInfo().startsWith("/")) {
            JettyUtils.badRequest(request, withQobuzPrefix("no path"));
        }

        // getPathInfo() starts with /

        final String ext = CommonUtils.extensionOf(request.getPathInfo());
        // Only flac and mp3 are accepted, because the extension later picks the quality and the
        // proxy MIME type.
        if(!"flac".equals(ext) && !"mp3".equals(ext)) {
            JettyUtils.badRequest(request, withQobuzPrefix("no valid file extension"));
        }

        // The path, without its leading slash and extension, holds the track id in encoded form
        // and is decoded with ByteCodec; any decoding failure becomes a bad request.
        String trackId = CommonUtils.withoutExtension(request.getPathInfo().substring(1));
        try {
            trackId = new String(ByteCodec.decode(trackId, 16));
        } catch(IOException | RuntimeException e) {
            JettyUtils.badRequest(request, withQobuzPrefix("bad path: " + e));
        }

        if(StringUtils.isEmpty(trackId)) {
            JettyUtils.badRequest(request, withQobuzPrefix("no valid track id"));
        }

        QobuzClient qobuzClient = BubbleUpnpApp.getInstance().getQobuzClient();
        // Without a client or a configured username there is no account to stream from, so the
        // user gets the no-account message as an internal error.
        if (qobuzClient == null || qobuzClient.getUsername() == null) {
            JettyUtils.sendInternalError(response, withQobuzPrefix(BubbleUpnpApp.getInstance().getString(R.string.no_account_configured)));
            return;
        }

        try {
            // Logs in only when no user auth token is held yet, so later requests reuse the token.
            if (!qobuzClient.hasUserAuthToken()) {
                qobuzClient.login();
            }
            String quality;
            if (ext.equals("flac")) {
                // flac requests use the quality chosen in the Qobuz preferences, while mp3
                // requests use a fixed quality value.
                quality = QobuzPrefsActivity.getCurrentQuality();
            } else {
                quality = "5"; // mp3
            }
            QobuzClient.StreamUrl streamUrl = getCachedStreamUrl(qobuzClient, trackId, quality);
            final String mediaUrl = streamUrl.url;

            if (StringUtils.isEmpty(mediaUrl)) {
                JettyUtils.sendInternalError(response, withQobuzPrefix("no stream found for id=" + trackId));
                return;
            }

            // A probe returns only headers: the stream URL object serialized to JSON under
            // StreamQuality, with no redirect, proxy or play report.
            if (request.getParameter("probe") != null) {
                response.setHeader(STREAM_QUALITY_HEADER, new Gson().toJson(streamUrl));
                // A sample stream is an extract rather than the full track; the message shown
                // depends on whether the account's credentials allow mobile streaming.
                if (streamUrl.sample) {
                    QobuzClient.QobuzUserCredentialsParameters qobuzUserCredentialsParameters = qobuzClient.getUserCredentialParameters();
                    String s;
                    if(qobuzUserCredentialsParameters.mobile_streaming) {
                        s = BubbleUpnpApp.getInstance().getString(R.string.qobuz_cannot_stream_fully);
                    } else {
                        s = BubbleUpnpApp.getInstance().getString(R.string.qobuz_playing_extract);
                    }
                    if(_showExtractToast) {
                        BubbleUpnpApp.getInstance().showToast(withQobuzPrefix(s));
                        _showExtractToast = qobuzUserCredentialsParameters.mobile_streaming;
                    }
                }
                return;
            }

            // Qobuz is told of each play: its start, and, proxied, its end and the seconds streamed
            qobuzClient.reportStreamStart(trackId, streamUrl.format_id, streamUrl.sample);
            // useProxy from the parent class decides. A redirect hands the client the Qobuz URL
            // directly, and nothing more is done here.
            if (!useProxy(request, mediaUrl)) {
                log.info(withQobuzPrefix(String.format("redirecting %s => %s", request.getPathInfo(), mediaUrl)));
                response.sendRedirect(mediaUrl);
                return;
            }

            String proxyUrlPathInfo;
            try {
                // The URL encoder maps the media URL to a proxy path whose MIME type comes from
                // the format id: lossless formats give audio/x-flac, others audio/mpeg.
                proxyUrlPathInfo = "/" + _urlEncoder.encodeUrl(
                        mediaUrl,
                        QobuzClient.isLosslessQuality(streamUrl.format_id) ? "audio/x-flac" : "audio/mpeg",
                        true);
            } catch (Exception e) {
                JettyUtils.sendInternalError(response, withQobuzPrefix("failed to generate proxy url: " + e));
                return;
            }

            // Started before the forward so that the elapsed time covers the proxied streaming.
            StopWatch streamed = new StopWatch();
            // Forwards to the proxy path with useCircularBuffer as its query string.
            request.getRequestDispatcher(String.format("%s?%s", proxyUrlPathInfo, "useCircularBuffer")).forward(request, response);
            // the proxy streams on after the forward returns: the end is reported when its response completes
            final String id = trackId;
            ContinuationSupport.getContinuation(request).addContinuationListener(new ContinuationListener() {
                public void onComplete(Continuation continuation) {
                    // Seconds streamed are rounded up: 2500 ms elapsed gives ceil(2.5) = 3.
                    qobuzClient.reportStreamEnd(id, streamUrl.format_id, streamUrl.sample, (int) Math.ceil(streamed.getElapsed() / 1000.0));
                }

                public void onTimeout(Continuation continuation) {
                }
            });

        } catch (QobuzClient.QobuzNoStreamingRights | RuntimeException e) {
            // RetrofitError is a RuntimeException, so network errors land here and
            // extractUserError turns them into a user-facing message; other errors send their own
            // message. IOException is not caught and leaves doGet.
            JettyUtils.sendInternalError(response, e instanceof RetrofitError ? QobuzClient.extractUserError((RetrofitError) e) : e.getMessage());
        }
    }
}
