/*
 * Proxies SHOUTcast/ICY streams to clients. doShoutcastRequest turns the path into a stream URL
 * and opens it with the image cache's HTTP client. It copies the status, Content-Type and
 * icy-metaint onto the response and returns the open request, or null once an error has already
 * been sent. doGet then copies the stream body to the client, while doHead aborts the upstream
 * request after the headers. Each failure path aborts the upstream request so its connection is
 * released.
 */
package com.evvera.android.bubbleupnp.mediaserver.servlet;

import com.evvera.android.bubbleupnp.BubbleUpnpApp;
import com.evvera.android.bubbleupnp.mediaserver.ContentDirectoryServiceImpl;
import com.evvera.upnp.servlets.JettyUtils;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import app.audio.StringTransformer;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.StatusLine;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import org.eclipse.jetty.io.EofException;
import app.image.exif.StreamUtils;

public class ShoutcastProxyServlet extends HttpServlet {
    private static final Logger log = Logger.getLogger(ShoutcastProxyServlet.class.getName());

    public static final String CONTEXT_PATH = "/shoutcast";
    /**
     * Decodes hashed proxy paths; taken from the ATTR_URL_ENCODER context attribute in init.
     */
    private StringTransformer _urlEncoder;
    /**
     * Keeps the upstream GET alongside its response so callers can abort the request once they
     * stop reading.
     */
    private static class ShoutcastRequest {
        public HttpGet request;
        public HttpResponse response;

        public ShoutcastRequest(HttpGet request) {
            this.request = request;
        }
    }

    private ShoutcastRequest doShoutcastRequest(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException {
        String encodedUrl = httpRequest.getPathInfo();
        if(!encodedUrl.startsWith("/")) {
            httpResponse.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
            return null;
        }

        String url = encodedUrl.substring(1);
        if(!url.startsWith("http")) {
            StringTransformer.Mapping mapping = _urlEncoder.findMapping(url, false);
            if(mapping == null || mapping.getUrl() == null) {
                log.warning("cannot decode proxy path");
                httpResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "cannot decode proxy path");
                return null;
            }

            url = mapping.getUrl();
        }

        log.info(String.format("proxying shoutcast url: %s", url));

        ShoutcastRequest shoutcastRequest = new ShoutcastRequest(new HttpGet(url));
        // enable ICY metadata if requested
        if("1".equals(httpRequest.getHeader("Icy-MetaData"))) {
            log.info("requesting ICY metadata");
            shoutcastRequest.request.addHeader("Icy-MetaData", "1");
        }

        try {
            // Executes through the image cache's HTTP client; the response body stays open for the
            // caller to read or abort.
            shoutcastRequest.response = BubbleUpnpApp.getInstance().getImageCache().execute(shoutcastRequest.request);

            StatusLine statusLine = shoutcastRequest.response.getStatusLine();
            log.info("SHOUTcast: got status code: " + statusLine.getStatusCode());

            // Any non-200 upstream status is passed to the client with an empty message, and the
            // upstream request is aborted.
            if(statusLine.getStatusCode() != 200) {
                httpResponse.sendError(statusLine.getStatusCode(), "");
                shoutcastRequest.request.abort();
                return null;
            }
            // pass on icy-metaint and Content-Type
            Header contentTypeHeader = shoutcastRequest.response.getFirstHeader("Content-Type");
            // Without an upstream Content-Type the client gets 412, because both the response type
            // and the DLNA content features depend on it.
            if(contentTypeHeader == null || contentTypeHeader.getValue() == null) {
                httpResponse.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, "No Content-Type found in ICY headers");
                shoutcastRequest.request.abort();
                return null;
            }

            httpResponse.setContentType(contentTypeHeader.getValue());

            // Content features are computed from the Content-Type just copied from upstream.
            JettyUtils.handleGetContentFeaturesHeader(httpRequest, httpResponse, httpResponse.getContentType());

            Header icyHeader = shoutcastRequest.response.getFirstHeader("icy-metaint");
            if(icyHeader != null && icyHeader.getValue() != null) {
                httpResponse.setHeader("icy-metaint", icyHeader.getValue());
            }

            httpResponse.setHeader("Server", ContentDirectoryServiceImpl.SERVER_HEADER);
            httpResponse.setHeader("Connection", "close");
        } catch (IOException e) {
            log.warning(String.format("doShoutcastRequest: got exception: %s", e));
            shoutcastRequest.request.abort();
            throw e;
        }
        return shoutcastRequest;
    }

    @Override
    public void doGet(HttpServletRequest httpRequest,
            HttpServletResponse httpResponse) throws IOException {

        ShoutcastRequest shoutcastRequest = doShoutcastRequest(httpRequest, httpResponse);
        if(shoutcastRequest == null)
            return;

        try {
            log.info("sending shoutcast stream to client...");
            StreamUtils.copy(shoutcastRequest.response.getEntity().getContent(), httpResponse.getOutputStream());
        } catch (IOException e) {
            // EofException is Jetty's signal that the client went away, so it is not logged as a
            // warning; the upstream request is still aborted and the exception rethrown.
            if(!(e instanceof EofException)) {
                log.warning(String.format("doGet: got exception: %s", e));
                e.printStackTrace();
            }
            shoutcastRequest.request.abort();
            throw e;
        }
    }
    @Override
    public void doHead(HttpServletRequest httpRequest,
            HttpServletResponse httpResponse) throws IOException, ServletException {

        ShoutcastRequest shoutcastRequest = doShoutcastRequest(httpRequest, httpResponse);
        if(shoutcastRequest == null)
            return;

        // HEAD needs only the headers already set, so the upstream stream is aborted without its
        // body being read.
        shoutcastRequest.request.abort();
    }

    @Override
    public void init(ServletConfig servletConfig) throws ServletException {
        // super.init stores the config, so getServletConfig and the servlet context keep working
        // for this servlet.
        super.init(servletConfig);

        _urlEncoder = (StringTransformer) servletConfig.getServletContext().getAttribute("ATTR_URL_ENCODER");

    }

}
