/*
 * Jetty's HTTP client calls these hooks as the upstream answer arrives: the status first, then
 * each header, then the content chunks, then completion, or one of the failure hooks instead. Each
 * hook writes straight into the held servlet response, so the status and headers are set before
 * the first content write commits it. The held continuation is what ends the suspended servlet
 * request: completion and each failure hook end with complete(), and fail() tolerates a
 * continuation that has already finished.
 */
package com.evvera.android.bubbleupnp.mediaserver.servlet;

import java.io.IOException;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.client.HttpExchange;
import org.eclipse.jetty.continuation.Continuation;
import org.eclipse.jetty.http.HttpHeaders;
import org.eclipse.jetty.io.Buffer;

/**
 * The upstream half of a proxied request (MyProxyServlet): relays the status, the headers (less
 * the hop-by-hop ones) and the content of the upstream response to the client's response, ends
 * the suspended request when done, and logs what went wrong.
 */
public class LogDefaultHttpExchange extends HttpExchange {
    private static final Logger log = Logger.getLogger(LogDefaultHttpExchange.class.getName());

    protected final HttpServletRequest request;
    protected final HttpServletResponse response;
    protected final Continuation continuation;
    /**
     * Kept only for the log line written on completion.
     */
    protected int _responseStatus;
    /** The upstream Content-Length, when it sent one. */
    protected Long _contentLength;
    /**
     * Running sum of the content chunk lengths, logged on completion; chunks of 4096 and 1000
     * bytes log 5096.
     */
    protected long _totalBytesRead;
    /** Lower-case names of the headers not relayed; set by the servlet that sends the exchange. */
    protected Set<String> dontProxyHeaders = Collections.emptySet();

    public LogDefaultHttpExchange(HttpServletRequest request, HttpServletResponse response, Continuation continuation) {
        this.request = request;
        this.response = response;
        this.continuation = continuation;
    }

    @Override
    protected void onResponseStatus(Buffer version, int status, Buffer reason) throws IOException {
        _responseStatus = status;
        if (reason != null && reason.length() > 0)
            response.setStatus(status, reason.toString());
        else
            response.setStatus(status);
    }

    @Override
    protected void onResponseHeader(Buffer name, Buffer value) throws IOException {
        String s = name.toString().toLowerCase(Locale.ENGLISH);
        if (HttpHeaders.CONTENT_LENGTH_BUFFER.equals(name)) {
            try {
                _contentLength = Long.parseLong(value.toString().trim());
            } catch (NumberFormatException e) {
                log.warning("bad upstream Content-Length: " + value);
            }
        }
        // Every header not on the skip list is copied. The one skip-listed header let through is
        // Connection whose value is close; because && binds tighter than ||, both of those tests
        // must hold together.
        if (!dontProxyHeaders.contains(s) || HttpHeaders.CONNECTION_BUFFER.equals(name) && org.eclipse.jetty.http.HttpHeaderValues.CLOSE_BUFFER.equals(value))
            response.addHeader(name.toString(), value.toString());
    }

    @Override
    protected void onResponseContent(Buffer content) throws IOException {
        // Each chunk is counted and then written as it arrives, with no buffering here; the first
        // write commits the status and headers already set.
        _totalBytesRead += content.length();
        content.writeTo(response.getOutputStream());
    }

    @Override
    protected void onResponseComplete() throws IOException {
        log.info(String.format(Locale.ROOT, "proxy: %s: status %d, %d bytes", request.getRequestURI(), _responseStatus, _totalBytesRead));
        // Ends the suspended servlet request so the container can finish the response.
        continuation.complete();
    }

    @Override
    protected void onConnectionFailed(Throwable ex) {
        log.warning(String.format("proxy: %s: connection failed: %s", request.getRequestURI(), ex));
        fail(HttpServletResponse.SC_BAD_GATEWAY);
    }

    @Override
    protected void onException(Throwable ex) {
        log.warning(String.format("proxy: %s: %s", request.getRequestURI(), ex));
        fail(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }

    @Override
    protected void onExpire() {
        log.warning(String.format("proxy: %s: expired", request.getRequestURI()));
        fail(HttpServletResponse.SC_GATEWAY_TIMEOUT);
    }

    private void fail(int status) {
        // Once content has been written the status can no longer change, so a failure part way
        // through the body only completes the request with what was already sent.
        if (!response.isCommitted())
            response.setStatus(status);
        // complete() throws IllegalStateException on a continuation that has already finished;
        // catching it keeps a second ending from throwing out of the client's callback.
        try {
            continuation.complete();
        } catch (IllegalStateException e) {
            // the request was already completed
        }
    }
}
