/*
 * Serves Google Photos media items from request paths of the form /<kind>/<mediaItemId>.<ext>,
 * where kind is thumbnail, photo or video. A media item's base URL comes from an id-keyed cache,
 * and the media item is fetched through the Photos client only when the entry is missing or
 * expired. A size or download suffix chosen by kind is appended to that base URL. The result goes
 * to Chrome clients as a redirect; for other clients it is encoded with the extension's mime type
 * and forwarded internally for proxying with range handling. The static path builders produce the
 * /proxy/gphotos/<kind> prefixes that doGet recognises.
 */
package com.evvera.android.bubbleupnp.mediaserver.servlet;

import com.evvera.android.bubbleupnp.mediaserver.prefs.GooglePhotosPrefsActivity;
import com.evvera.upnp.servlets.JettyUtils;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import app.audio.CommonUtils;
import app.audio.ExpiringValue;
import app.audio.MimeTypeUtils;
import app.audio.StopWatch;
import com.google.photos.library.v1.PhotosLibraryClient;
import com.google.photos.types.proto.MediaItem;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GooglePhotosServlet extends RedirectOrProxyForwardServlet {

    public static final String SERVLET_PATH = "/gphotos";

    static private final String PHOTO_PATH_SEGMENT = "photo";
    static private final String THUMBNAIL_PATH_SEGMENT = "thumbnail";
    static private final String VIDEO_PATH_SEGMENT = "video";

    /**
     * Cached base URLs live for 30 minutes (30 * 60 * 1000 = 1,800,000 ms) before getCachedBaseUrl
     * fetches them again.
     */
    private static final int BASE_URL_EXPIRATION_MS = 30 * 60 * 1000;

    private static final Logger log = Logger.getLogger(GooglePhotosServlet.class.getName());

    // baseUrl by media item id
    Map<String, ExpiringValue<String>> _baseUrlCache = new ConcurrentHashMap<String, ExpiringValue<String>>();

    /**
     * For example, "video" gives "/proxy/gphotos/video".
     */
    private static String makeFullPathSegment(String pathSegment) {
        return "/proxy" + SERVLET_PATH + "/" + pathSegment;
    }

    public static String getPhotoPathSegment() {
        return makeFullPathSegment(PHOTO_PATH_SEGMENT);
    }

    public static String getThumbnailPathSegment() {
        return makeFullPathSegment(THUMBNAIL_PATH_SEGMENT);
    }

    public static String getVideoPathSegment() {
        return makeFullPathSegment(VIDEO_PATH_SEGMENT);
    }

    /**
     * Puts a fresh entry for the id, replacing any earlier one and restarting its expiry, and
     * returns it so callers can read the URL at once.
     */
    public ExpiringValue<String> addBaseUrlCache(String mediaItemId, String baseUrl) {
        ExpiringValue<String> ev = new ExpiringValue<String>(baseUrl, BASE_URL_EXPIRATION_MS);
        _baseUrlCache.put(mediaItemId, ev);
        return ev;
    }

    public ExpiringValue<String> addBaseUrlCache(MediaItem mediaItem) {
        return addBaseUrlCache(mediaItem.getId(), mediaItem.getBaseUrl());
    }

    /**
     * Returns the cached base URL while its entry is unexpired; otherwise it asks the client for
     * the media item, stores its base URL, and logs how long that fetch took.
     */
    private String getCachedBaseUrl(PhotosLibraryClient client, String mediaItemId) throws IOException {
        StopWatch sw = new StopWatch();

        ExpiringValue<String> ev = _baseUrlCache.get(mediaItemId);

        if(ev == null || ev.isExpired()) {
            MediaItem mediaItem = client.getMediaItem(mediaItemId);
            ev = addBaseUrlCache(mediaItem);
            sw.logElapsed("gphotos: getMediaItem");

        }
        return ev.getValue();
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        final String path = request.getPathInfo();

        if(!path.startsWith("/")) {
            JettyUtils.badRequest(request, "gphotos: not starting with /");
        }

        // For example, "/photo/ABC.jpg" splits into ["", "photo", "ABC.jpg"], giving three parts.
        String parts[] = path.split("/");

        if (parts.length != 3) {
            // should be [empty, path segment, media item id+extension]
            JettyUtils.badRequest(request, "gphotos: unexpected path");
        }

        PhotosLibraryClient client = GooglePhotosPrefsActivity.loadCredentials();

        // The extension is read from the whole path, and its mime type is used only when building
        // the proxy URL.
        String ext = CommonUtils.extensionOf(path);
        if (ext == null) {
            JettyUtils.badRequest(request, "gphotos: no extension in url");
        }
        String mimeType = MimeTypeUtils.getMimeTypeFromExtension(ext);

        if (mimeType == null) {
            JettyUtils.badRequest(request, String.format("gphotos: cannot get mime-type from ext (%s)", ext));
        }

        // The media item id is the last segment without its extension, "ABC" in the example above.
        String mediaItemId = CommonUtils.withoutExtension(parts[2]);

        String baseUrl;
        try {
            baseUrl = getCachedBaseUrl(client, mediaItemId);
        } catch (IOException e) {
            JettyUtils.sendInternalError(response, String.format("gphotos: cannot get media item id=%s: %s", mediaItemId, e));
            return;
        }

        String action;

        String pathSegment = parts[1];

        // Thumbnails ask Google Photos for an image bounded to 320 by 320 pixels.
        if (THUMBNAIL_PATH_SEGMENT.equals(pathSegment)) {
            action = String.format("%s=w320-h320", baseUrl);
        } else if (PHOTO_PATH_SEGMENT.equals(pathSegment)) {
            int photoResolution = GooglePhotosPrefsActivity.getPhotoResolution();
            // A resolution preference of 0 asks for the original file download; any other value is
            // used as the requested height.
            if (photoResolution == 0) {
                // original download
                action = String.format("%s=d", baseUrl);
            } else {
                // Locale.ROOT keeps the height written with ASCII digits whatever the device
                // locale is.
                action = String.format(Locale.ROOT, "%s=h%d", baseUrl, photoResolution);
            }
        } else if (VIDEO_PATH_SEGMENT.equals(pathSegment)) {
            // Videos use the video download suffix.
            action = String.format("%s=dv", baseUrl);
        }
        else {
            JettyUtils.badRequest(request, "gphotos: unexpected path prefix: " + pathSegment);
            return;
        }

        String userAgent = request.getHeader("User-Agent");
        // Chrome clients get a redirect straight to the Google Photos URL; every other client is
        // served through the proxy.
        if(isChrome(userAgent)) {
            log.info(String.format("do not proxy: Chrome client. Redirect to %s", action));
            response.sendRedirect(action);
        }
        else {
            // encode the target url with its mime type and forward to the proxy with range handling
            String rewrittenPath;
            try {
                // The query flag "handleRangeRequest" is appended after the encoded target and its
                // mime type. An encoding failure is answered with an internal error instead of a
                // forward.
                rewrittenPath = String.format(Locale.ROOT, "/%s?%s", _urlEncoder.encodeUrl(action, mimeType, true), "handleRangeRequest");
            } catch (Exception e) {
                JettyUtils.sendInternalError(response, "gphotos: failed to generate proxy url: " + e);
                return;
            }

            request.getRequestDispatcher(rewrittenPath).forward(request, response);
        }
    }
}
