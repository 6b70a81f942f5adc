/*
 * Turns a short hash path into a remote URL and then either redirects the client to it or forwards
 * the request to the proxy. doGet looks up the hash with the URL encoder that init takes from the
 * servlet context. It resolves redirects through a cached resolver and asks useProxy whether the
 * client needs proxying. useProxy is also the shared decision for subclasses, which can override
 * supportsHEAD to push HEAD requests through the proxy. Both fields are set only in init, so init
 * must run before any request.
 */
package com.evvera.android.bubbleupnp.mediaserver.servlet;

import com.evvera.android.bubbleupnp.AppUtils;
import com.evvera.android.bubbleupnp.BubbleUpnpApp;
import com.evvera.android.bubbleupnp.mediaserver.prefs.MediaServerPrefsActivity;
import com.evvera.upnp.servlets.JettyUtils;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import app.audio.AudioFormats;
import app.audio.CachedRedirectResolver;
import app.audio.StringTransformer;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.util.MultiMap;
import org.media.device.RequestUtils;

public class RedirectOrProxyForwardServlet extends HttpServlet {
    private static final Logger log = Logger.getLogger(RedirectOrProxyForwardServlet.class.getName());

    public static final String SERVLET_PATH = "/redirectorproxy";
    /**
     * Request parameter holding extra HTTP headers as a JSON object; its presence also forces the
     * proxy.
     */
    public static final String PARAM_HTTP_HEADERS = "httpHeaders";


    /**
     * Resolves and caches redirects of mapped URLs; built in init on the app's image cache.
     */
    protected CachedRedirectResolver _urlRedirectManager;

    /**
     * Maps URLs to hashes and back; read from the ATTR_URL_ENCODER context attribute.
     */
    protected StringTransformer _urlEncoder;

    public static String getServletPrefixPath() {
        return "/proxy/redirectorproxy";
    }

    @Override
    public void doGet(
            final HttpServletRequest request,
            final HttpServletResponse response)
            throws IOException, ServletException {
        String pathInfo = request.getPathInfo();
        if(pathInfo == null || !pathInfo.startsWith("/")) {
            JettyUtils.badRequest(request, "not starting with /");
        }

        // A valid path is one slash followed by a hash: /abc splits into "" and "abc", length 2,
        // while /a/b gives three parts and is rejected.
        String[] parts = pathInfo.split("/");
        if(parts.length != 2) {
            JettyUtils.badRequest(request, "unexpected path");
        }

        final String hash = request.getPathInfo().substring(1);
        // The mapping found for the hash supplies both the target URL and its MIME type.
        final StringTransformer.Mapping mapping = _urlEncoder.findMapping(hash, true);
        if(mapping == null || mapping.getUrl() == null) {
            JettyUtils.badRequest(request, "cannot find mapping");
        }

        String httpHeadersParam = request.getParameter(PARAM_HTTP_HEADERS);
        Map<String,String> headers = new HashMap<>();

        if(httpHeadersParam != null) {
            // Headers given as JSON are passed to the redirect resolver; without the parameter an
            // empty map is used.
            headers = new Gson().fromJson(httpHeadersParam, Map.class);
        }

        URI uri = null;
        try {
            // A malformed mapped URL is reported as an IOException.
            uri = _urlRedirectManager.resolveCached(new URI(mapping.getUrl()), headers);
        } catch (URISyntaxException e) {
            throw new IOException("bad URI: " + e);
        }

        //noinspection ConstantConditions
        if (!"127.0.0.1".equals(uri.getHost()) && !useProxy(request, uri.toString())) {
            log.info(String.format("redirect %s => %s", pathInfo, uri));
            response.sendRedirect(uri.toString());
            return;
        }

        String requestDispatcherPath;

        // Known audio MIME types served from googlevideo.com hosts get useCircularBuffer as well.
        // Both forms keep the original query string in originalPath: query a=1 becomes
        // ?originalPath=a=1.
        if (AudioFormats.isKnownMime(mapping.getMimeType()) && uri.getHost().endsWith("googlevideo.com")) {
            requestDispatcherPath = String.format("%s?originalPath=%s&%s", request.getPathInfo(), request.getQueryString(), "useCircularBuffer");
        } else {
            requestDispatcherPath = String.format("%s?originalPath=%s", request.getPathInfo(), request.getQueryString());
        }

        request.getRequestDispatcher(requestDispatcherPath).forward(request, response);
    }

    @Override
    public void init() throws UnavailableException {
        // doGet dereferences this without a null check, so the context attribute must be set
        // before the first request.
        _urlEncoder = (StringTransformer) getServletContext().getAttribute("ATTR_URL_ENCODER");
        _urlRedirectManager = new CachedRedirectResolver(BubbleUpnpApp.getInstance().getImageCache());
    }


    /**
     * The base version reports HEAD support for every URL, so the simulate-HEAD branch of useProxy
     * runs only where a subclass returns false.
     */
    protected boolean supportsHEAD(String url) {
        return true;
    }

    /**
     * Substring tests on the User-Agent; a null agent never matches.
     */
    protected boolean isChrome(String userAgent) {
        return userAgent != null && userAgent.contains("Chrome/");
    }

    protected boolean isWDTV(String userAgent) {
        return userAgent != null && userAgent.contains("INTEL_NMPR");
    }

    /**
     * Logs the message as a warning before throwing it.
     */
    protected void throwIOException(String s) throws IOException {
        log.warning(s);
        throw new IOException(s);
    }

    /**
     * Checks run in a fixed order and the first decisive one wins. For example, an https URL
     * requested by Chrome is redirected, because the Chrome test returns false before the https
     * test can force the proxy. Only the DLNA and caption header checks near the end combine with
     * the preference value instead of returning at once.
     */
    protected boolean useProxy(HttpServletRequest request, String url) {
        if ("HEAD".equals(request.getMethod()) && !supportsHEAD(url)) {
            // Replaces the request parameters with simulateHead=1 on Jetty's Request, so the
            // forwarded request carries it; the cast needs Jetty's own request object.
            Request r = (Request) request;

            MultiMap<String> mm = new MultiMap<>();
            mm.put("simulateHead", "1");
            r.setParameters(mm);
            log.info("forcing proxy (simulate HEAD)");
            return true;
        }

        if(request.getParameter(PARAM_HTTP_HEADERS) != null) {
            log.info(String.format("forcing proxy (%s param)", PARAM_HTTP_HEADERS));
            return true;
        }

        String userAgent = request.getHeader("User-Agent");

        if (isChrome(userAgent)) {
            log.info("do not use proxy: Chrome client");
            return false;
        }

        if (RequestUtils.isPs3Request(request)) {
            log.info("forcing proxy disabled (request is from PS3)");
            return false;
        }

        try {
            // A placeholder path, as judged by AppUtils, forces the proxy; a malformed URL is only
            // logged and falls through to the next checks.
            String path = new URL(url).getPath();
            if (AppUtils.isPlaceholderValue(path)) {
                log.info("forcing proxy (acestream)");
                return true;
            }
        } catch (MalformedURLException e) {
            log.warning("useProxy: bad URL: " + e);
        }

        if (url.startsWith("https")) {
            log.info("forcing proxy (https stream)");
            return true;
        }

        if (isWDTV(userAgent)) {
            log.info("forcing proxy (WDTV or INTEL_NMPR agent)");
            return true;
        }

        // CH Precision does not support redirects
        if (RequestUtils.isChPrecision(request)) {
            log.info("forcing proxy (CH Precision, doesn't support redirects)");
            return true;
        }

        if (RequestUtils.isHegel(request)) {
            log.info("forcing proxy (Hegel, doesn't support redirects)");
            return true;
        }

        if (RequestUtils.isWinampMpeg(request)) {
            log.info("forcing proxy (WinampMPEG)");
            return true;
        }

        if ("HEAD".equals(request.getMethod()) && userAgent != null && userAgent.contains("LG-HttpClient")) {
            log.info("forcing proxy (HEAD request, User-Agent contains LG-HttpClient)");
            return true;
        }

        String dlnaHeader = request.getHeader("getcontentFeatures.dlna.org");
        String captionHeader = request.getHeader("getcaptioninfo.sec");
        String captionHeaderEx = request.getHeader("getcaptioninfoex.sec");
        // Default taken from the cloud use-proxy preference; the DLNA and caption headers below
        // can only turn it on, not off.
        boolean useproxy = MediaServerPrefsActivity.isCloudUseProxy(BubbleUpnpApp.getInstance().getApplicationContext());

        if ("1".equals(dlnaHeader)) {
            log.info("forcing proxy (getcontentFeatures.dlna.org header found in request)");
            useproxy = true;
        }

        if ("1".equals(captionHeader) || "1".equals(captionHeaderEx)) {
            log.info("forcing proxy (getCaptionInfo.sec or getCaptionInfoEx.sec header found in request)");
            useproxy = true;
        }

        // A Content-Length header on the request forces the proxy regardless of the preference.
        if (request.getHeader("content-length") != null) {
            log.info("forcing proxy (request contains Content-Length header)");
            return true;
        }
        return useproxy;
    }
}
