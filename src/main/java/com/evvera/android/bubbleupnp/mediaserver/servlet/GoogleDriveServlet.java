/*
 * Handles requests under the Google Drive proxy path. The path's second and third parts select the
 * action and the account, and the decoded account is turned into a Drive client. The last part
 * gives the file id and, through its extension, the MIME type. Streaming forwards the client's
 * Range header to Drive and mirrors the status and range headers, thumbnails are fetched from the
 * link Drive reports, and cover extraction reads the embedded picture back through this servlet's
 * own stream URL. All three send bodies through copy, which skips the body for HEAD.
 */
package com.evvera.android.bubbleupnp.mediaserver.servlet;

import com.evvera.android.bubbleupnp.BubbleUpnpApp;
import com.evvera.android.bubbleupnp.mediaserver.MediaItemMetadata;
import com.evvera.android.bubbleupnp.mediaserver.prefs.GoogleDrivePrefsActivity;
import com.evvera.upnp.servlets.JettyUtils;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

import app.audio.ByteCodec;
import app.audio.CommonUtils;
import app.audio.MimeTypeUtils;

/**
 * Serves Google Drive files of a linked account under /proxy/gdrive: "/stream/&lt;account&gt;/&lt;fileId&gt;.&lt;ext&gt;"
 * (the file's bytes, ranges passed on to Drive), "/thumbget/..." (Drive's thumbnail) and
 * "/coverextract/..." (the picture embedded in an audio file). The account part is the account
 * name, base64-encoded.
 */
public class GoogleDriveServlet extends RedirectOrProxyForwardServlet {
    public static final String SERVLET_PATH = "/gdrive";
    private static final String STREAM_PATH_SEGMENT = "stream";
    private static final String THUMBGET_PATH_SEGMENT = "thumbget";
    private static final String COVEREXTRACT_PATH_SEGMENT = "coverextract";

    private static String makeFullPathSegment(String pathSegment) {
        // Builds client-facing prefixes, for example "/proxy/gdrive/stream" for the stream action.
        return "/proxy" + SERVLET_PATH + "/" + pathSegment;
    }

    public static String getStreamPathSegment() {
        return makeFullPathSegment(STREAM_PATH_SEGMENT);
    }

    public static String getThumbnailGetPathSegment() {
        return makeFullPathSegment(THUMBGET_PATH_SEGMENT);
    }

    public static String getCoverExtractPathSegment() {
        return makeFullPathSegment(COVEREXTRACT_PATH_SEGMENT);
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        String path = request.getPathInfo();
        // A path like "/stream/acct/id.mp3" splits into "", "stream", "acct" and "id.mp3". The
        // leading empty string is why four parts are expected and why the action sits at index 1.
        String[] segments = path == null ? new String[0] : path.split("/");
        if (segments.length != 4) {
            JettyUtils.badRequest(request, "gdrive: unexpected path");
        }
        String accountName = new String(ByteCodec.decode(segments[2], 16));
        Drive drive = GoogleDrivePrefsActivity.getDriveServiceForAccount(BubbleUpnpApp.getInstance2(), accountName);
        // When the decoded account yields no Drive client, the request gets an internal error
        // before any file is touched.
        if (drive == null) {
            JettyUtils.sendInternalError(response, "gdrive: no account");
            return;
        }
        String fileId = CommonUtils.baseName(segments[3]);
        String mimeType = MimeTypeUtils.getMimeTypeFromExtension(CommonUtils.extensionOf(path));

        switch (segments[1]) {
            case STREAM_PATH_SEGMENT: {
                Drive.Files.Get get = drive.files().get(fileId);
                String range = request.getHeader("Range");
                // Passing Range on lets Drive answer with partial content, whose status (for
                // example 206) and Content-Range are copied to the client as they are.
                if (range != null)
                    get.getRequestHeaders().setRange(range);
                HttpResponse media = get.executeMedia();
                response.setStatus(media.getStatusCode());
                // Byte ranges are advertised whatever Drive's own headers say; Content-Range and
                // Content-Length are set only when Drive sent them.
                response.setHeader("Accept-Ranges", "bytes");
                if (media.getHeaders().getContentRange() != null)
                    response.setHeader("Content-Range", media.getHeaders().getContentRange());
                if (media.getHeaders().getContentLength() != null)
                    response.setHeader("Content-Length", String.valueOf(media.getHeaders().getContentLength()));
                copy(request, response, mimeType, media.getContent());
                return;
            }
            case THUMBGET_PATH_SEGMENT: {
                File file = drive.files().get(fileId).execute();
                // A file without a thumbnail link gets 404 instead of an empty body.
                if (file.getThumbnailLink() == null) {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND, "gdrive: no thumbnail");
                    return;
                }
                HttpResponse thumbnail = drive.getRequestFactory().buildGetRequest(new GenericUrl(file.getThumbnailLink())).execute();
                // The thumbnail's own content type wins; the extension-derived type is used only
                // when it is missing.
                copy(request, response, thumbnail.getContentType() != null ? thumbnail.getContentType() : mimeType, thumbnail.getContent());
                return;
            }
            case COVEREXTRACT_PATH_SEGMENT: {
                // the picture is read by the metadata extractor from this server's own stream URL
                String streamUrl = String.format("http://127.0.0.1:%d%s/%s/%s", request.getLocalPort(), getStreamPathSegment(), segments[2], segments[3]);
                byte[] picture = MediaItemMetadata.getPictureBytes(streamUrl);
                if (picture == null) {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND, "gdrive: no embedded picture");
                    return;
                }
                // The length is known up front because the whole picture is held in memory.
                response.setContentLength(picture.length);
                copy(request, response, mimeType, new java.io.ByteArrayInputStream(picture));
                return;
            }
            default:
                JettyUtils.badRequest(request, "gdrive: unmanaged request path");
        }
    }

    /**
     * Sets the content type and the content-features header handling only when a MIME type is
     * known, and copies the body unless the request is HEAD. It closes the source stream in every
     * case, including when copying fails.
     */
    private static void copy(HttpServletRequest request, HttpServletResponse response, String mimeType, InputStream in) throws IOException {
        try {
            if (mimeType != null) {
                response.setContentType(mimeType);
                JettyUtils.handleGetContentFeaturesHeader(request, response, mimeType);
            }
            if (!"HEAD".equals(request.getMethod()))
                IOUtils.copy(in, response.getOutputStream());
        } finally {
            IOUtils.closeQuietly(in);
        }
    }
}
