/*
 * Relays external media streams to clients through the embedded Jetty server. A client asks for
 * /TOKEN under this servlet, and service looks the token up in the shared URL encoder to get the
 * target URL and an optional MIME type. That type is stored as a request attribute, and the
 * request is either answered by a HEAD shortcut or passed to the parent proxy. The overridden
 * proxy hooks supply the target URI, pick an exchange subclass from query parameters and rewrite
 * outgoing headers. The exchange classes then adjust the upstream response: forcing Content-Type
 * and Content-Length, emulating byte ranges, stopping after headers, or buffering the body for a
 * separate writer thread.
 */
package com.evvera.android.bubbleupnp.mediaserver.servlet;

import android.util.Log;

import com.evvera.android.bubbleupnp.BubbleUpnpApp;
import com.evvera.android.bubbleupnp.AppUtils;
import com.evvera.android.bubbleupnp.mediaserver.LocalMediaServer;
import com.evvera.android.bubbleupnp.mediaserver.MediaItemMetadata;
import com.evvera.upnp.bubbleupnpserver.BubbleUPnPServer;
import com.evvera.upnp.servlets.JettyUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.audio.CachedRedirectResolver;
import app.audio.CircularByteBuffer;
import app.audio.CommonUtils;
import app.audio.StringTransformer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.client.HttpExchange;
import org.eclipse.jetty.continuation.Continuation;
import org.eclipse.jetty.http.HttpHeaders;
import org.eclipse.jetty.http.HttpURI;
import org.eclipse.jetty.io.Buffer;
import org.eclipse.jetty.io.EofException;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;

public class ExternalProxyServlet extends MyProxyServlet {
    public static final String CONTEXT_PATH = "/proxy";
    /**
     * Query parameter names read from the client's request. For HANDLE_RANGE_REQUEST_PARAM and
     * USE_CIRCULAR_BUFFER_PARAM, presence with any value enables the feature; the value of
     * FORCE_CONTENT_LENGTH_PARAM is parsed as a length.
     */
    public static final String HANDLE_RANGE_REQUEST_PARAM = "handleRangeRequest";
    public static final String FORCE_CONTENT_LENGTH_PARAM = "forceContentLength";
    public static final String USE_CIRCULAR_BUFFER_PARAM = "useCircularBuffer";
    /**
     * A request attribute, not a query parameter: service stores the resolved MIME type under it,
     * and MissingContentTypeHttpExchange reads it back in its constructor.
     */
    private static final String EXPECTED_CONTENT_TYPE_PARAM = "expectedContentType";
    private static final Logger log = Logger.getLogger(ExternalProxyServlet.class.getName());
    private StringTransformer _urlEncoder;
    private CachedRedirectResolver _urlRedirectManager;
    protected LocalMediaServer _mediaServer;
    /**
     * Shared map taken from the servlet context and passed to the caption header step at the end
     * of service.
     */
    protected Map<String, String> _subtitleUrlProxyCache;

    /**
     * Reads extra upstream headers from the httpHeaders parameter. A value wrapped in braces is
     * parsed directly as a JSON object of string pairs; anything else is passed to fetchWithApiKey
     * in JSON_MAP mode and its map is used. Returns null when the parameter is absent or the fetch
     * throws IOException, and callers treat null as no extra headers.
     */
    private Map<String, String> getProxyHttpHeaders(HttpServletRequest request) {
        String httpHeaders = request.getParameter("httpHeaders");

        if (httpHeaders != null) {

            if (httpHeaders.startsWith("{") && httpHeaders.endsWith("}")) {
                return new Gson().fromJson(httpHeaders, new TypeToken<Map<String, String>>() {
                }.getType());
            } else {
                try {
                    return (Map<String, String>) BubbleUPnPServer.fetchWithApiKey(httpHeaders, BubbleUPnPServer.FetchMode.JSON_MAP);
                } catch (IOException e) {
                    log.warning("bad http headers: " + httpHeaders);
                }
            }
        }

        return null;
    }

    /**
     * Picks the exchange by query parameter, checked in this order: simulateHead on a HEAD
     * request, then useCircularBuffer, else the plain content-type exchange. For simulateHead the
     * request method is rewritten to GET, and SimulateHeadHttpExchange stops after the response
     * headers so the client still receives only headers.
     */
    @Override
    protected HttpExchange createHttpExchange(HttpServletRequest request, HttpServletResponse response, Continuation continuation) {
        if ("HEAD".equals(request.getMethod()) && request.getParameter("simulateHead") != null) {
            log.info("proxy: simulating HEAD request using GET request");
            ((Request) request).setMethod("GET");
            return new SimulateHeadHttpExchange(request, response, continuation);
        } else if (request.getParameter(USE_CIRCULAR_BUFFER_PARAM) != null) {
            return new AsyncMissingContentTypeHttpExchange(request, response, continuation);
        } else {
            return new MissingContentTypeHttpExchange(request, response, continuation);
        }
    }

    @Override
    protected void customizeExchange(HttpExchange exchange, HttpServletRequest request) {
        // When forceHttp11 is present, the upstream exchange is sent as HTTP/1.1.
        if (request.getParameter("forceHttp11") != null) {
            exchange.setVersion("HTTP/1.1");
        }

        // Forwarding headers are dropped so the upstream request carries no Via or X-Forwarded-*
        // fields.
        exchange.getRequestFields().remove(HttpHeaders.VIA);
        exchange.getRequestFields().remove(HttpHeaders.X_FORWARDED_FOR);
        exchange.getRequestFields().remove(HttpHeaders.X_FORWARDED_PROTO);
        exchange.getRequestFields().remove(HttpHeaders.X_FORWARDED_HOST);
        exchange.getRequestFields().remove(HttpHeaders.X_FORWARDED_SERVER);

        String acceptField = exchange.getRequestFields().getStringField("Accept");

        if (acceptField != null) {
            String newField = acceptField.replaceAll(";q=0.8", "");
            exchange.getRequestFields().put("Accept", newField);
        }

        // remove headers whose name starts with a NUL character

        List<String> buggyHeaders = new ArrayList<>();

        // Names are collected first and removed in a second pass; empty names are skipped so that
        // charAt(0) cannot throw.
        for (String fieldName : Collections.list(exchange.getRequestFields().getFieldNames())) {

            if (org.apache.commons.lang3.StringUtils.isEmpty(fieldName)) {
                continue;
            }

            if (fieldName.charAt(0) == 0) {
                buggyHeaders.add(fieldName);
            }
        }

        for (String buggyHeader : buggyHeaders) {
            exchange.getRequestFields().remove(buggyHeader);
            log.warning("proxy exchange: removed buggy header: " + buggyHeader);
        }

        // Custom headers are applied last, and put replaces fields of the same name, so they
        // override both the client's headers and the edits above.
        Map<String, String> proxyHttpHeaders = getProxyHttpHeaders(request);
        if (proxyHttpHeaders != null) {
            for (Map.Entry<String, String> entry : proxyHttpHeaders.entrySet()) {
                exchange.getRequestFields().put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Answers a HEAD request without contacting upstream when the target URL's path counts as a
     * placeholder value per AppUtils.isPlaceholderValue. The reply carries only the expected
     * content type, an unknown length (-1) and Connection: close. Returns true only in that case;
     * other methods and malformed URLs return false, so service proxies normally.
     */
    boolean handleAceStreamHeadRequest(HttpServletRequest request, HttpServletResponse response, String url, String contentType)
    {
        if (!"HEAD".equals(request.getMethod())) {
            return false;
        }

        URL parsedUrl;
        try {
            parsedUrl = new URL(url);
        } catch (MalformedURLException e) {
            return false;
        }

        if (AppUtils.isPlaceholderValue(parsedUrl.getPath())) {
            log.info("handle acestream HEAD request with fake response: " + contentType);
            response.setContentType(contentType);
            response.setContentLength(-1);
            response.setHeader(HttpHeaders.CONNECTION, "close");
            return true;
        }

        return false;
    }

    /**
     * Runs the parent's initialisation first, then adds content-length to the inherited
     * _DontProxyHeaders set; the exchanges below set Content-Length on the response themselves
     * where they compute a value. The URL encoder, the media server and the subtitle cache are
     * shared objects read from servlet context attributes.
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        _DontProxyHeaders.add("content-length");
        _urlEncoder = (StringTransformer) config.getServletContext().getAttribute("ATTR_URL_ENCODER");
        // The redirect resolver is built on the app's image cache.
        _urlRedirectManager = new CachedRedirectResolver(BubbleUpnpApp.getInstance2().getImageCache());
        _mediaServer = (LocalMediaServer) config.getServletContext().getAttribute(LocalMediaServer.ATTR_LOCAL_MEDIA_SERVER);
        _subtitleUrlProxyCache = (Map<String, String>) config.getServletContext().getAttribute("ATTR_SUBTITLE_URL_PROXY_CACHE");
    }

    /**
     * Maps the request path to the upstream URI. The path info must split into exactly two parts:
     * /abc gives an empty string and abc, while /a/b or a bare / are rejected with
     * MalformedURLException. Unknown tokens and target URLs that cannot be parsed are rejected the
     * same way.
     */
    @Override
    protected HttpURI proxyHttpURI(HttpServletRequest request, String scheme, String serverName, int serverPort, String uri) throws MalformedURLException {
        URI target;

        String[] tokens = request.getPathInfo().split("/");

        if (tokens.length != 2) {
            String message = "bad proxy stream path request: " + uri;
            log.warning(message);
            throw new MalformedURLException(message);
        }

        String token = tokens[1];
        StringTransformer.Mapping result = _urlEncoder.findMapping(token, true);
        String url = result == null ? null : result.getUrl();

        if (url == null) {
            String message = "unknown proxy stream path request: " + uri;
            log.warning(message);
            throw new MalformedURLException(message);
        }

        try {
            target = new URI(url);
        } catch (URISyntaxException e) {
            String message = "invalid proxy target url: " + url;
            log.warning(message);
            throw new MalformedURLException(message);
        }

        // Unless noredirect is present, redirects are resolved in advance by the caching resolver,
        // using the same custom headers as the proxied request.
        if (request.getParameter("noredirect") == null) {
            target = _urlRedirectManager.resolveCached(target, getProxyHttpHeaders(request));
        }

        // Hosts ending in this domain are switched to plain http, keeping the scheme-specific part
        // (//host/path?query) and the fragment; if rebuilding fails, the original URI is kept.
        if (target.getHost() != null && target.getHost().endsWith("sndcdn.com")) {
            try {
                // use plain http for sndcdn.com hosts
                target = new URI("http", target.getSchemeSpecificPart(), target.getFragment());
            } catch (URISyntaxException e) {
            }
        }

        log.info(String.format("proxying: %s => %s", uri, target));

        // Both the log line and the result use the final target, after the redirect and scheme
        // changes.
        return new HttpURI(target.toString());
    }

    /**
     * Checks the path and resolves the token here, ahead of the parent proxy, so an unknown token
     * is answered with 400 and the mapping's MIME type is known before any exchange is built.
     */
    @Override
    public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {

        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;


        if (!request.getPathInfo().startsWith("/")) {
            JettyUtils.sendBadRequest(response, "bad request path");
            return;
        }

        // The whole path after the leading slash is used as the token; no split is done here.
        String id = request.getPathInfo().substring(1);

        StringTransformer.Mapping result = _urlEncoder.findMapping(id, true);
        String url = result == null ? null : result.getUrl();

        if (url == null) {
            JettyUtils.sendBadRequest(response, "bad request (cannot find proxy mapping)");
            return;
        }

        // The media server may override the mapping's MIME type for this request. The attribute is
        // stored before super.service so that the exchange constructor can read it.
        String expectedContentType = result.getMimeType();
        if (expectedContentType != null) {
            expectedContentType = _mediaServer.overrideMimeType(request, expectedContentType);
            req.setAttribute(EXPECTED_CONTENT_TYPE_PARAM, expectedContentType);
        }

        // Either the HEAD shortcut answers or the request goes through the parent proxy.
        if (!handleAceStreamHeadRequest(request, response, url, expectedContentType)) {
            super.service(req, res);
        }

        // These header steps run after either path, using the same expected content type and the
        // originalPath parameter.
        JettyUtils.handleGetContentFeaturesHeader(request, response, expectedContentType);

        final String originalPath = req.getParameter("originalPath");
        MediaItemMetadata.addCaptionHeaders(request, response, _subtitleUrlProxyCache, originalPath);
    }

    /**
     * Separates reading from upstream and writing to the client. Upstream content is written into
     * a CircularByteBuffer on the exchange's callback thread, while a single-thread executor
     * copies it to the servlet response. Callbacks that touch the buffer are synchronized on the
     * exchange, and so is the reader's final cleanup.
     */
    protected class AsyncMissingContentTypeHttpExchange extends MissingContentTypeHttpExchange {
        private CircularByteBuffer _circularBuffer;
        private ExecutorService _circularBufferTask;
        /**
         * Upstream Content-Length parsed as an int; it is null when the header is missing or does
         * not parse as an int, and then the buffer falls back to its default size.
         */
        private Integer _contentLength;

        public AsyncMissingContentTypeHttpExchange(HttpServletRequest request, HttpServletResponse response, Continuation continuation) {
            super(request, response, continuation);
        }

        /**
         * Until a buffer exists, falls back to the parent's handling. Once buffering has started,
         * an EofException whose text lacks early EOF is ignored, and other errors quietly close
         * the buffer's read side.
         */
        @Override
        protected synchronized void onException(Throwable x) {
            if (_circularBuffer == null) {
                super.onException(x);
                log.warning(String.format("proxy: onException: %s\n%s", x, Log.getStackTraceString(x)));
                return;
            }

            if (x instanceof EofException && !x.toString().contains("early EOF")) {
                return;
            }

            log.warning(String.format("proxy: onException: %s\n%s", x, Log.getStackTraceString(x)));

            if (_circularBuffer != null) {
                log.warning("proxy: onException: closing circular buffer input stream");
                org.apache.commons.io.IOUtils.closeQuietly(_circularBuffer.getInputStream());
            }
        }

        /**
         * Closing the buffer's write side marks the end of upstream data for the reader thread,
         * which drains what is left and then cleans up; the parent's completion runs only when no
         * buffer was created.
         */
        @Override
        protected synchronized void onResponseComplete() throws IOException {
            log.info(String.format(Locale.ROOT, "proxy: onResponseComplete: total response bytes: %d", _totalBytesRead));
            if (_circularBuffer != null) {
                log.info("proxy: onResponseComplete: closing circular buffer output stream");
                org.apache.commons.io.IOUtils.closeQuietly(_circularBuffer.getOutputStream());
            } else {
                super.onResponseComplete();
            }
        }

        @Override
        protected synchronized void onResponseContent(Buffer buffer) throws IOException {
            // Content is handled only while the exchange is parsing content; any other status
            // returns without forwarding the chunk.
            int exchangeStatus = getStatus();

            if (exchangeStatus != HttpExchange.STATUS_PARSING_CONTENT) {
                log.warning(String.format(Locale.ROOT, "proxy: onResponseContent: return due to unexpected exchange status: %d", exchangeStatus));
                return;
            }

            // The buffer is created on the first content chunk, sized to the Content-Length, or 40
            // MiB (41,943,040 bytes) when that is unknown. A Content-Length of exactly 1 skips
            // buffering and uses the parent path.
            if (_circularBuffer == null && (_contentLength == null || _contentLength != 1)) {
                Integer circularByteBufferSize = _contentLength;

                if (circularByteBufferSize == null) {
                    circularByteBufferSize = 40 * 1024 * 1024;
                }

                // shrink the buffer by this amount each time allocation fails
                int decrement = circularByteBufferSize / 10;

                // Each OutOfMemoryError lowers the size by a tenth of the starting size:
                // 41,943,040, then 37,748,736, then 33,554,432, and so on.
                while (true) {
                    try {
                        _circularBuffer = new CircularByteBuffer(circularByteBufferSize, true);
                        log.info(String.format(Locale.ROOT, "proxy: created circular buffer size: %d for stream content length: %d", circularByteBufferSize, _contentLength));
                        break;
                    } catch (OutOfMemoryError e) {
                        log.warning("proxy: failed to allocate circular buffer memory: " + e);
                        circularByteBufferSize -= decrement;
                    }
                }
                // A dedicated named thread does the copy, so writing to the client happens off the
                // upstream callback thread.
                _circularBufferTask = Executors.newSingleThreadExecutor(new com.google.android.gms.common.util.concurrent.NamedThreadFactory("ExternalProxyServlet-CircularBuffer"));

                _circularBufferTask.execute(new Runnable() {
                    // Set when the Runnable is built, so it records the id of the callback thread
                    // that created it, not the executor's thread.
                    private long writerTid = android.os.Process.myTid();

                    private void logi(String msg) {
                        log.info(String.format(Locale.ROOT, "proxy reader (writer tid: %s): %s", writerTid, msg));
                    }

                    private void logw(String msg) {
                        log.warning(String.format(Locale.ROOT, "proxy reader (writer tid: %s): %s", writerTid, msg));
                    }

                    @Override
                    public void run() {
                        logi("start");

                        int numBytesRead;
                        long totalBytesRead = 0;
                        // Copies in 16 KiB chunks until the buffer's input stream returns -1.
                        byte[] buffer = new byte[16384];
                        try {
                            while (true) {
                                numBytesRead = _circularBuffer.getInputStream().read(buffer);
                                if (-1 == numBytesRead) {
                                    break;
                                }
                                response.getOutputStream().write(buffer, 0, numBytesRead);
                                totalBytesRead += numBytesRead;
                            }
                        } catch (IOException e) {
                            logw("error copying stream: " + e);
                            // A full stack trace is logged only for an EofException after more
                            // than 1,000,000 bytes were copied.
                            if (e instanceof EofException && totalBytesRead > 1000000) {
                                logw(Log.getStackTraceString(e));
                            }
                        }
                        logi(String.format(Locale.ROOT, "total bytes copied to response: %d / %s", totalBytesRead, _contentLength));

                        // Cleanup holds the exchange lock so it cannot interleave with the
                        // synchronized callbacks. It cancels the upstream exchange, completes the
                        // client request, stops the executor and drops the buffer.
                        synchronized (AsyncMissingContentTypeHttpExchange.this) {
                            cancel();
                            continuation.complete();
                            _circularBufferTask.shutdown();
                            _circularBuffer = null;
                        }
                        logi("end");
                    }
                });
            }

            if (_circularBuffer == null) {
                super.onResponseContent(buffer);
                return;
            }

            // The byte count is kept for the completion log before the chunk goes into the buffer.
            _totalBytesRead += buffer.length();
            buffer.writeTo(_circularBuffer.getOutputStream());
        }

        @Override
        protected void onResponseHeader(Buffer name, Buffer value) throws IOException {
            // Records the upstream Content-Length after the parent's handling; headers precede
            // content, so the size is known when the buffer is created.
            super.onResponseHeader(name, value);

            if (HttpHeaders.CONTENT_LENGTH_BUFFER.equals(name)) {
                _contentLength = CommonUtils.parseIntOrNull(value.toString());
            }
        }
    }

    /**
     * Proxies the upstream response while forcing the expected Content-Type. It can also force a
     * Content-Length, and it can emulate a byte Range by skipping the start of the upstream body
     * and cutting off the rest.
     */
    protected class MissingContentTypeHttpExchange extends LogDefaultHttpExchange {

        private String _expectedContentType;
        private Long _rangeRequestStart;
        private Long _rangeRequestEnd;
        private boolean _rangeRequestNotSatifiable;
        private long _currentReadIndex = 0;
        private long _totalBytesWritten = 0;
        private Long _forceContentLength; // the value from query parameter FORCE_CONTENT_LENGTH_PARAM if any
        private Long _contentLength;  // same as _forceContentLength initially, then content length from response if any

        public MissingContentTypeHttpExchange(HttpServletRequest request, HttpServletResponse response, Continuation continuation) {
            super(request, response, continuation);
            _expectedContentType = (String) request.getAttribute(EXPECTED_CONTENT_TYPE_PARAM);
            _forceContentLength = CommonUtils.parseLongOrNull(request.getParameter(FORCE_CONTENT_LENGTH_PARAM));
            _contentLength = _forceContentLength;

            // Range handling applies only with handleRangeRequest. Only a first range written as
            // bytes=START-END or bytes=START- is understood; a suffix range such as bytes=-500, or
            // any other form, is marked not satisfiable and returns before Accept-Ranges is set.
            if (request.getParameter(HANDLE_RANGE_REQUEST_PARAM) != null) {
                String rangeHeader = request.getHeader(HttpHeaders.RANGE);
                if (rangeHeader != null) {
                    log.warning("range request: " + rangeHeader);
                    Pattern pattern = Pattern.compile("^bytes=(\\d*)-(\\d*)");
                    Matcher m = pattern.matcher(rangeHeader);
                    if (m.find()) {
                        _rangeRequestStart = CommonUtils.parseLongOrNull(m.group(1));
                        if (_rangeRequestStart == null) {
                            log.warning("cannot handle range request");
                            _rangeRequestNotSatifiable = true;
                            return;
                        }
                        String end = m.group(2);
                        _rangeRequestEnd = CommonUtils.parseLongOrNull(end);
                        log.info(String.format(Locale.ROOT, "handle Range request: %s-%s", _rangeRequestStart, _rangeRequestEnd));
                    } else {
                        log.warning("cannot handle range request");
                        _rangeRequestNotSatifiable = true;
                        return;
                    }
                }

                // Advertised whenever handleRangeRequest is set and any Range header was parsed.
                response.setHeader(HttpHeaders.ACCEPT_RANGES, "bytes");
            }
        }

        /**
         * Without a range, content goes to the parent unchanged. With one, bytes are handled one
         * at a time: those at body indexes before the start are dropped, then bytes are written
         * until _contentLength have been sent. For bytes=100-199, indexes 0 to 99 are skipped and
         * 100 bytes are written, after which the client request is completed and the upstream
         * exchange is cancelled.
         */
        @Override
        protected void onResponseContent(Buffer buffer) throws IOException {

            if (_rangeRequestStart == null) {
                super.onResponseContent(buffer);
                return;
            }

            while (buffer.hasContent()) {
                int byteread = buffer.get();

                if (_currentReadIndex >= _rangeRequestStart) {
                    response.getOutputStream().write(byteread);
                    _totalBytesWritten++;
                    if (_contentLength != null && _totalBytesWritten == _contentLength) {
                        log.info(String.format(Locale.ROOT, "Range request:  written bytes: %d", _totalBytesWritten));
                        continuation.complete();
                        cancel();
                        break;
                    }
                }

                _currentReadIndex++;
            }
        }

        @Override
        protected void onResponseHeader(Buffer name, Buffer value) throws IOException {
            super.onResponseHeader(name, value);

            // Only with forceContentLength do upstream headers replace the forced length, either
            // from Content-Length as is or from Content-Range as end - start + 1; bytes 0-999/5000
            // gives 1000. When both headers appear, the one received later wins.
            if (_forceContentLength != null) {
                if (HttpHeaders.CONTENT_LENGTH_BUFFER.equals(name)) {
                    _contentLength = CommonUtils.parseLongOrNull(value.toString());
                } else if (HttpHeaders.CONTENT_RANGE_BUFFER.equals(name)) {
                    Pattern pattern = Pattern.compile("^bytes (\\d+)-(\\d+)/\\d+");
                    Matcher m = pattern.matcher(value.toString());
                    if (m.find()) {
                        Long start = CommonUtils.parseLongOrNull(m.group(1));
                        Long end = CommonUtils.parseLongOrNull(m.group(2));
                        if (start == null || end == null) {
                            return;
                        }

                        long length = end - start + 1;
                        _contentLength = length;
                    }
                }
            }
        }

        /**
         * Runs once the upstream headers are in. A range marked not satisfiable gets 416 and the
         * exchange stops. The expected content type is set before the parent's header step runs.
         */
        @Override
        protected void onResponseHeaderComplete() throws IOException {

            if (_rangeRequestNotSatifiable) {
                response.setStatus(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
                continuation.complete();
                cancel();
                return;
            }

            if (_expectedContentType != null) {
                log.info("onResponseHeaderComplete: overriding Content-Type: " + _expectedContentType);
                response.setContentType(_expectedContentType);
            }

            super.onResponseHeaderComplete();

            // For a 2xx upstream reply the range becomes a 206. The total is the forced or
            // header-derived length, else the parent's _contentLength; an open end becomes total -
            // 1, and _contentLength becomes the size of the range. With a total of 5000,
            // bytes=1000- gives end 4999, length 4000 and Content-Range bytes 1000-4999/5000. An
            // open end with no known total gets 416 instead.
            if (_rangeRequestStart != null) {
                if (_responseStatus / 100 == 2) {
                    // 206 Partial Content
                    Long knownContentLength = _contentLength != null ? _contentLength : super._contentLength;

                    if (_rangeRequestEnd == null) {
                        if (knownContentLength == null) {
                            log.warning("cannot handle range request: no content-length");
                            response.setStatus(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
                            continuation.complete();
                            cancel();
                            return;
                        }
                        _rangeRequestEnd = knownContentLength - 1;
                    }

                    log.warning(String.format(Locale.ROOT, "MissingContentTypeHttpExchange: start: %d, end: %d", _rangeRequestStart, _rangeRequestEnd));
                    _contentLength = _rangeRequestEnd - _rangeRequestStart + 1;
                    response.setHeader(HttpHeaders.CONTENT_RANGE,
                            String.format(Locale.ROOT, "bytes %d-%d/%d", _rangeRequestStart, _rangeRequestEnd, knownContentLength));
                    response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
                }
            }

            // The length is set only on 2xx replies; values at or above Integer.MAX_VALUE need the
            // long setter, which is available only on Jetty's own Response type.
            if (_contentLength != null) {
                if (_responseStatus / 100 == 2) {
                    log.warning(String.format(Locale.ROOT, "MissingContentTypeHttpExchange: force Content-Length: %d", _contentLength));

                    if (_contentLength < Integer.MAX_VALUE) {
                        response.setContentLength(_contentLength.intValue());
                    } else if (response instanceof Response) {
                        ((Response)response).setLongContentLength(_contentLength);
                    } else {
                        log.warning("MissingContentTypeHttpExchange: cannot set Content-Length");
                    }
                }
            }
        }
    }

    /**
     * Completes the client request and cancels the exchange as soon as the upstream headers are
     * processed, so a HEAD request proxied as GET returns headers only.
     */
    protected class SimulateHeadHttpExchange extends MissingContentTypeHttpExchange {

        /**
         * The reply is marked as having an unknown length, and the connection is asked to close.
         */
        public SimulateHeadHttpExchange(HttpServletRequest request, HttpServletResponse response, Continuation continuation) {
            super(request, response, continuation);
            response.setContentLength(-1);
            response.setHeader(HttpHeaders.CONNECTION, "close");
        }

        @Override
        protected void onResponseHeaderComplete() throws IOException {
            super.onResponseHeaderComplete();
            continuation.complete();
            cancel();
        }
    }
}
