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

import n.a.z.c;
import n.a.z.e;

import s.b.a.d.o_2;
import s.b.a.f.p_2;
import s.b.a.f.r_2;
import org.seamless.util.Exceptions;

public class JettyUtils {

    final private static Logger log = Logger.getLogger(JettyUtils.class.getName());
    final public static String HTTP_HEADERS_PARAM = "httpHeaders";

    public static void badRequest(c request, String message) throws MalformedURLException {
        String error = String.format("bad proxy request: %s (%s)", request.m(), message);
        log.warning(error);

        throw new MalformedURLException();
    }
    private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;

    public static long copyLarge(InputStream input, OutputStream output, p_2 request)
            throws IOException {
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        long count = 0;
        int n = 0;
        while (-1 != (n = input.read(buffer))) {
            if (request.C().g().isOpen()) {
                output.write(buffer, 0, n);
                count += n;
            } else {
                throw new o_2("request closed while copying stream");
            }
        }
        return count;
    }

    public static void dumpResponseHeaders(String message, p_2 request, r_2 response) {

        Enumeration<String> headerNames = response.w().t();

        if (!headerNames.hasMoreElements()) {
            return;
        }

        log.info(String.format("%s (req: %s)", message, org.jupnp.http.RequestInfo.getRequestInfoString(request.O(), request)));

        while (headerNames.hasMoreElements()) {
            String headerName = headerNames.nextElement();
            String headerValue = response.v(headerName);
            log.info(String.format("%s: %s", headerName, headerValue));
        }
        log.info("------------");
    }

    public static boolean getBooleanRequestParameter(c request, String name, boolean defValue) {
        String value = request.c(name);
        return value == null ? defValue : Boolean.valueOf(value);
    }

    public static CastUtils.CastDeviceCapabilities getCastDeviceCapabilities(c request) {
        return CastUtils.getDeviceCapabilities(request.c("deviceUDN"), request.q("CAST-DEVICE-CAPABILITIES"), request.q("User-Agent"));
    }

    public static Map<String, String> getHttpHeadersParam(c request) {
        String headersJSON = request.c(HTTP_HEADERS_PARAM);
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

    public static int getIntRequestParameter(c request, String name, int defValue) {
        String value = request.c(name);
        return value == null ? defValue : Integer.valueOf(value);
    }

    public static void handleGetContentFeaturesHeader(c request, e response, String contentFeatures) {
        // transferMode is set even when DLNA headers are not requested
        response.setHeader("transferMode.dlna.org", "Streaming");

        String getContentFeatures = request.q("getcontentFeatures.dlna.org");

        if (!"1".equals(getContentFeatures)) {
            return;
        }

        if (contentFeatures != null) {
            String dlnaContentFeatures = k.e.c.d.c.d(contentFeatures).getAdditionalInfo();
            if ("*".equals(dlnaContentFeatures)) {
                dlnaContentFeatures = "DLNA.ORG_OP=01;DLNA.ORG_CI=0";
            }
            log.info("contentFeatures.dlna.org: " + dlnaContentFeatures);
            response.setHeader("contentFeatures.dlna.org", dlnaContentFeatures);
        }
    }

    public static void sendBadRequest(e response, String errorMessage) throws IOException {
        sendError(response, 400, errorMessage);
    }

    public static void sendError(e response, int errorCode, String errorMessage) throws IOException {
        log.warning(errorMessage);

        if (response.d()) {
            log.warning("sendError: response is already committed!");
            return;
        }

        response.i(errorCode, errorMessage);
    }

    public static void sendInternalError(e response, String errorMessage) throws IOException {
        sendError(response, 500, errorMessage);
    }

    public static void sendInternalError(e response, Throwable t) throws IOException {
        sendInternalError(response, Exceptions.getErrorDescription(t));

    }

    public static void sendNotFoundError(e response, String errorMessage) throws IOException {
        sendError(response, 404, errorMessage);
    }
}
