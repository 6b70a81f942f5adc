/*
 * doGet checks the path and that an account is linked, builds the OneDrive API address of the
 * item's content or medium thumbnail, and passes it with the account's bearer token to the
 * redirect manager to learn the download location. When no location is learned the request fails
 * with 500. Otherwise useProxy, from the parent, decides between redirecting and forwarding
 * internally to the proxy under an encoded URL. The static helpers build the full /proxy/skydrive
 * prefixes that these paths start with.
 */
package com.evvera.android.bubbleupnp.mediaserver.servlet;

import com.evvera.android.bubbleupnp.mediaserver.prefs.SkyDrivePrefsActivity;
import com.evvera.upnp.servlets.JettyUtils;
import com.onedrive.sdk.extensions.IOneDriveClient;

import java.io.IOException;
import java.net.URI;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import app.audio.CommonUtils;
import app.audio.MimeTypeUtils;

/**
 * Serves OneDrive files of the linked account under /proxy/skydrive: "/stream/&lt;itemId&gt;.&lt;ext&gt;"
 * (the item's content) and "/thumbget/&lt;itemId&gt;.jpg" (its medium thumbnail). OneDrive answers the
 * content address with a redirect to a temporary download location; the client is sent there, or
 * the request goes through the local proxy.
 */
public class SkyDriveServlet extends RedirectOrProxyForwardServlet {
    private static final Logger log = Logger.getLogger(SkyDriveServlet.class.getName());
    public static final String SERVLET_PATH = "/skydrive";
    private static final String STREAM_PATH_SEGMENT = "stream";
    private static final String THUMBGET_PATH_SEGMENT = "thumbget";

    private static String makeFullPathSegment(String pathSegment) {
        return "/proxy" + SERVLET_PATH + "/" + pathSegment;
    }

    public static String getStreamPathSegment() {
        return makeFullPathSegment(STREAM_PATH_SEGMENT);
    }

    public static String getThumbnailGetPathSegment() {
        return makeFullPathSegment(THUMBGET_PATH_SEGMENT);
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        String path = request.getPathInfo();
        // A path "/stream/A.mp3" splits into "", "stream" and "A.mp3": the leading slash gives the
        // empty first part, segments[1] picks the route and segments[2] names the item.
        String[] segments = path == null ? new String[0] : path.split("/");
        if (segments.length != 3) {
            JettyUtils.badRequest(request, "onedrive: unexpected path");
        }
        IOneDriveClient client = SkyDrivePrefsActivity.getClient();
        if (client == null) {
            JettyUtils.sendInternalError(response, "onedrive: no account");
            return;
        }
        // The MIME type comes from the extension of the whole path and is handed on to the proxy's
        // URL encoder; when no type is found for the extension the request is rejected.
        String mimeType = MimeTypeUtils.getMimeTypeFromExtension(CommonUtils.extensionOf(path));
        if (mimeType == null) {
            JettyUtils.badRequest(request, "onedrive: cannot get mime-type from extension");
        }
        String itemId = CommonUtils.baseName(segments[2]);
        // The onedrive.api.url system property can replace the API root.
        String apiUrl = System.getProperty("onedrive.api.url", "https://api.onedrive.com/v1.0");

        String contentPath;
        switch (segments[1]) {
            case STREAM_PATH_SEGMENT:
                contentPath = "content";
                break;
            case THUMBGET_PATH_SEGMENT:
                contentPath = "thumbnails/0/medium/content";
                break;
            default:
                JettyUtils.badRequest(request, "onedrive: unmanaged request path");
                return;
        }
        URI src = URI.create(String.format("%s/drive/items/%s/%s", apiUrl, itemId, contentPath));
        // The access token is sent as "bearer <token>" only with the API request; the client then
        // gets the resulting address, never the token.
        URI dst = _urlRedirectManager.resolveWithAuthorization(src, "bearer " + client.getAuthenticator().getAccessToken());
        // An answer equal to the API address means no download location was learned.
        if (src.equals(dst)) {
            JettyUtils.sendInternalError(response, "onedrive: failed to get download url");
            return;
        }

        if (useProxy(request, dst.toString())) {
            // The encoded URL becomes a path under this context, with noredirect and originalPath
            // riding along as query parameters, e.g.
            // "/<encoded>?noredirect&originalPath=/proxy/skydrive/stream/A.mp3".
            String target = "/" + _urlEncoder.encodeUrl(dst.toString(), mimeType, true) + "?noredirect";
            request.getRequestDispatcher(String.format("%s&originalPath=%s", target, request.getRequestURI())).forward(request, response);
        } else {
            log.info(String.format("onedrive: redirecting %s => %s", path, dst));
            response.sendRedirect(dst.toString());
        }
    }
}
