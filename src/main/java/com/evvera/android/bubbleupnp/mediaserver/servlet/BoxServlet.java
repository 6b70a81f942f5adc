/*
 * Serves Box-hosted files over HTTP: doGet turns a request path such as /<fileId>.<ext> into
 * either a PNG thumbnail streamed from the Box files manager or a download of the file's content.
 * The content endpoint is resolved to its real download location with the account's OAuth string
 * through the inherited redirect manager, refreshing the token once when no redirect comes back.
 * The result is then either forwarded internally through the inherited proxy URL encoder or sent
 * to the client as an HTTP redirect. The Box client comes from BoxPrefsActivity for the running
 * app instance, so without a configured account every request ends in an internal error.
 */
package com.evvera.android.bubbleupnp.mediaserver.servlet;

import com.box.boxjavalibv2.BoxClient;
import com.box.boxjavalibv2.authorization.OAuthAuthorization;
import com.box.boxjavalibv2.dao.BoxBigPayloadObject;
import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;
import com.box.boxjavalibv2.exceptions.BoxServerException;
import com.box.boxjavalibv2.requests.requestobjects.BoxImageRequestObject;
import com.evvera.android.bubbleupnp.BubbleUpnpApp;
import com.evvera.android.bubbleupnp.mediaserver.prefs.BoxPrefsActivity;
import com.evvera.upnp.servlets.JettyUtils;

import java.io.IOException;
import java.net.URI;
import java.util.logging.Logger;

import com.box.restclientv2.exceptions.BoxRestException;
import app.audio.CommonUtils;
import app.audio.MimeTypeUtils;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

public class BoxServlet extends RedirectOrProxyForwardServlet {
    final public static String SERVLET_PATH = "/box";
    private static final Logger log = Logger.getLogger(BoxServlet.class.getName());

    /**
     * Builds the proxy path for a Box file name; for example "123.mp3" becomes
     * "/proxy/box/123.mp3", with the name appended as it stands and not encoded.
     */
    public static String makeFullPathSegment(String path) {
        return "/proxy/box/" + path;
    }


    @Override
    public void doGet(final HttpServletRequest request, final HttpServletResponse response ) throws IOException, ServletException {

        String path =request.getPathInfo();
        if (path == null) {
            JettyUtils.badRequest(request, "box: null path");
        }

        // A path info such as "/123.mp3" splits into ["", "123.mp3"], so exactly two components
        // means a single segment after the leading slash.
        String[] pathComponents = path.split("/");
        if (pathComponents.length != 2) {
            JettyUtils.badRequest(request, "box: unexpected path");
        }

        BoxClient client = BoxPrefsActivity.getClient(BubbleUpnpApp.getInstance());
        if (client == null) {
            JettyUtils.sendInternalError(response, "Box: no account configured");
            return;
        }

        // The extension is taken from the whole path and mapped to a MIME type, which is later
        // handed to the proxy URL encoder when the response is proxied.
        String extension = CommonUtils.extensionOf(path);

        if (extension == null) {
            JettyUtils.badRequest(request, "Box: no extension");
        }


        String mimeType = MimeTypeUtils.getMimeTypeFromExtension(extension);
        if (mimeType == null) {
            JettyUtils.badRequest(request, String.format("Box: cannot get mime-type from ext (%s)", extension));
        }

        // CommonUtils.baseName reduces the single path segment to the id that is sent to Box for
        // both the thumbnail and the content request.
        String fileId = CommonUtils.baseName(pathComponents[1]);

        String thumbnailMimeType = null;

        // Any thumbnail parameter, whatever its value, selects thumbnail mode: a PNG preview of at
        // least 128x128 is fetched, and its content type and content-features header are set
        // before the body is copied.
        if (request.getParameter("thumbnail") != null) {
            try {
                BoxImageRequestObject brro = BoxImageRequestObject.previewRequestObject().setMinHeight(128).setMinWidth(128);
                BoxBigPayloadObject boxBigPayloadObject = client.getFilesManager().getThumbnail(fileId, "png", brro);
                thumbnailMimeType = "image/png";
                response.setContentType(thumbnailMimeType);
                JettyUtils.handleGetContentFeaturesHeader(request, response, thumbnailMimeType);
                try {
                    IOUtils.copy(boxBigPayloadObject.getContent(), response.getOutputStream());
                } finally {
                    // The payload stream is closed even when copying to the response fails
                    // partway.
                    IOUtils.closeQuietly(boxBigPayloadObject.getContent());
                }
            } catch (BoxRestException | BoxServerException | AuthFatalFailureException e) {
                JettyUtils.sendInternalError(response, String.format("Box: error getting thumbnail: %s", BoxPrefsActivity.getErrorDisplayString(e)));
                return;

            }
        }

        // A thumbnail that was written successfully (its headers set before its body) skips the
        // file-content path below.
        if (thumbnailMimeType != null) {
            return;
        }

        // The download endpoint is built from the default API URL of a fresh BoxConfigBuilder,
        // giving <apiUrl>/files/<fileId>/content.
        URI src = URI.create(String.format("%s/files/%s/content", new com.box.boxjavalibv2.BoxConfigBuilder().build().getApiUrl(), fileId));

        // The client's authorization is cast to OAuthAuthorization; its auth string is sent when
        // resolving the redirect, and it is refreshed below when resolution yields nothing.
        OAuthAuthorization auth = (OAuthAuthorization) client.getAuth();

        URI dst;
        try {
            // resolveWithAuthorization follows the endpoint's redirect to the actual download
            // location; getting src back unchanged is treated as failure.
            dst = _urlRedirectManager.resolveWithAuthorization(src, auth.getAuthString());
        } catch (AuthFatalFailureException e) {
            JettyUtils.sendInternalError(response, e.getMessage());
            return;
        }

        // An unchanged URI is taken as an expired token: the auth is refreshed once and resolution
        // retried, and a second unchanged result ends the request with an internal error.
        if (src.equals(dst)) {
            try {
                log.info("Box: refreshing auth...");
                auth.refresh(); // refresh auth

                dst = _urlRedirectManager.resolveWithAuthorization(src, auth.getAuthString());
                if (src.equals(dst)) {
                    JettyUtils.sendInternalError(response, "Box: failed to get download url");
                    return;
                }
            } catch (AuthFatalFailureException e) {
                JettyUtils.sendInternalError(response, e.getMessage());
                return;
            }

        }

        // useProxy decides, from the request and the resolved destination, whether the content is
        // streamed through this server or the client is redirected.
        if (useProxy(request, dst.toString())) {
            String urlIfProxy;
            try {
                // The proxy path is the encoded destination URL with its MIME type; "?noredirect"
                // and an originalPath parameter set to the request URI are appended before
                // forwarding within the servlet context.
                urlIfProxy = "/" + _urlEncoder.encodeUrl(dst.toString(), mimeType, true) + "?noredirect";
            } catch (Exception e) {
                JettyUtils.sendInternalError(response, "Box: failed to generate proxy url");
                return;
            }

            request.getRequestDispatcher(String.format("%s&originalPath=%s", urlIfProxy, request.getRequestURI())).forward(request, response);
        } else {

            log.info(String.format("Box: redirecting %s => %s", request.getPathInfo(), dst));
            // Otherwise the client fetches the resolved download URL directly.
            response.sendRedirect(dst.toString());
        }

    }
}
