/*
 * Static helpers shared by the servlets: typed request-parameter readers, decoding of the
 * httpHeaders parameter into a map, a stream copy that stops once the client connection closes,
 * response-header logging, DLNA header handling, and error senders. Every error sender funnels
 * through sendError, which logs the message and skips the reply once the response is committed.
 * requireHttpUrl gates URLs before they reach the ffprobe code; the ffprobe servlet calls it right
 * after resolving its url parameter.
 */
package com.evvera.upnp.servlets;

import com.evvera.castv2.utils.CastUtils;
import com.evvera.upnp.bubbleupnpserver.BubbleUPnPServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.io.EofException;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.seamless.util.Exceptions;

public class JettyUtils {

    final private static Logger log = Logger.getLogger(JettyUtils.class.getName());
    final public static String HTTP_HEADERS_PARAM = "httpHeaders";

    /**
     * Logs the request path and message, then always throws a MalformedURLException with no
     * message, so the caller's normal flow ends here.
     */
    public static void badRequest(HttpServletRequest request, String message) throws MalformedURLException {
        String error = String.format("bad proxy request: %s (%s)", request.getPathInfo(), message);
        log.warning(error);

        throw new MalformedURLException();
    }
    private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;

    /**
     * Copies in 4 KiB chunks until read returns -1 and returns the number of bytes written. Before
     * each write it checks that the client endpoint is still open; once it is closed it throws
     * EofException, so a dropped client stops the copy instead of draining the whole input.
     * Neither stream is closed here.
     */
    public static long copyLarge(InputStream input, OutputStream output, Request request)
            throws IOException {
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        long count = 0;
        int n = 0;
        while (-1 != (n = input.read(buffer))) {
            if (request.getConnection().getEndPoint().isOpen()) {
                output.write(buffer, 0, n);
                count += n;
            } else {
                throw new EofException("request closed while copying stream");
            }
        }
        return count;
    }

    /**
     * Logs nothing when the response has no headers; otherwise logs a title line with request
     * info, one line per header name with its value, then a separator.
     */
    public static void dumpResponseHeaders(String message, Request request, Response response) {

        Enumeration<String> headerNames = response.getHttpFields().getFieldNames();

        if (!headerNames.hasMoreElements()) {
            return;
        }

        log.info(String.format("%s (req: %s)", message, org.jupnp.http.RequestInfo.getRequestInfoString(request.getTimeStamp(), request)));

        while (headerNames.hasMoreElements()) {
            String headerName = headerNames.nextElement();
            String headerValue = response.getHeader(headerName);
            log.info(String.format("%s: %s", headerName, headerValue));
        }
        log.info("------------");
    }

    public static boolean getBooleanRequestParameter(HttpServletRequest request, String name, boolean defValue) {
        String value = request.getParameter(name);
        // Boolean.valueOf yields true only for "true" in any letter case, so a present value like
        // "1" or "yes" gives false, not the default.
        return value == null ? defValue : Boolean.valueOf(value);
    }

    public static CastUtils.CastDeviceCapabilities getCastDeviceCapabilities(HttpServletRequest request) {
        return CastUtils.getDeviceCapabilities(request.getParameter("deviceUDN"), request.getHeader("CAST-DEVICE-CAPABILITIES"), request.getHeader("User-Agent"));
    }

    /**
     * Returns null when the parameter is absent, when it decodes to an empty map, or when the
     * fetch throws IOException, so callers see either null or a non-empty map.
     */
    public static Map<String, String> getHttpHeadersParam(HttpServletRequest request) {
        String headersJSON = request.getParameter(HTTP_HEADERS_PARAM);
        if (headersJSON == null) {
            return null;
        }
        Map<String, String> headers = null;
        try {
            headers = (Map<String, String>) BubbleUPnPServer.fetchWithApiKey(headersJSON, BubbleUPnPServer.FetchMode.JSON_MAP);
            if (headers.isEmpty())
                return null;
        } catch (IOException ex) {
            return null;
        }
        return headers;
    }

    public static int getIntRequestParameter(HttpServletRequest request, String name, int defValue) {
        String value = request.getParameter(name);
        // A present but non-numeric value such as "abc" makes Integer.valueOf throw
        // NumberFormatException to the caller instead of using the default.
        return value == null ? defValue : Integer.valueOf(value);
    }

    public static void handleGetContentFeaturesHeader(HttpServletRequest request, HttpServletResponse response, String contentFeatures) {
        // transferMode is set even when DLNA headers are not requested
        response.setHeader("transferMode.dlna.org", "Streaming");

        String getContentFeatures = request.getHeader("getcontentFeatures.dlna.org");

        // contentFeatures.dlna.org is only added when the client sent the request header with
        // exactly the value "1" and a protocol info string was supplied.
        if (!"1".equals(getContentFeatures)) {
            return;
        }

        if (contentFeatures != null) {
            String dlnaContentFeatures = app.upnp.dlna.DlnaProtocols.getProtocolInfo(contentFeatures).getAdditionalInfo();
            // A wildcard additional-info field is replaced by fixed DLNA flags, so "*" is sent as
            // DLNA.ORG_OP=01;DLNA.ORG_CI=0.
            if ("*".equals(dlnaContentFeatures)) {
                dlnaContentFeatures = "DLNA.ORG_OP=01;DLNA.ORG_CI=0";
            }
            log.info("contentFeatures.dlna.org: " + dlnaContentFeatures);
            response.setHeader("contentFeatures.dlna.org", dlnaContentFeatures);
        }
    }

    public static void sendBadRequest(HttpServletResponse response, String errorMessage) throws IOException {
        sendError(response, 400, errorMessage);
    }

    public static void sendError(HttpServletResponse response, int errorCode, String errorMessage) throws IOException {
        log.warning(errorMessage);

        // Once headers are committed, HttpServletResponse.sendError would throw
        // IllegalStateException, so the error is only logged.
        if (response.isCommitted()) {
            log.warning("sendError: response is already committed!");
            return;
        }

        response.sendError(errorCode, errorMessage);
    }

    public static void sendInternalError(HttpServletResponse response, String errorMessage) throws IOException {
        sendError(response, 500, errorMessage);
    }

    public static void sendInternalError(HttpServletResponse response, Throwable t) throws IOException {
        sendInternalError(response, Exceptions.getErrorDescription(t));

    }

    public static void sendNotFoundError(HttpServletResponse response, String errorMessage) throws IOException {
        sendError(response, 404, errorMessage);
    }

    /**
     * False, after a 400 answer, when url is not an http(s) URL: ffmpeg would open local files and
     * other protocols too.
     */
    public static boolean requireHttpUrl(HttpServletResponse response, String url) throws IOException {
        if (url.startsWith("http://") || url.startsWith("https://"))
            return true;
        sendBadRequest(response, "not an http url");
        return false;
    }
}
