/*
 * service turns each incoming request into one upstream exchange and hands it to the parent's
 * shared HTTP client, then returns while the request stays suspended; the exchange's callbacks
 * later write the response and end the request. Subclasses choose the target through proxyHttpURI,
 * where null means refuse, and the exchange type through createHttpExchange. The parent's header
 * skip list is used on both sides: here to filter the request headers, and assigned to a
 * LogDefaultHttpExchange to filter the response headers.
 */
package com.evvera.android.bubbleupnp.mediaserver.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.client.HttpExchange;
import org.eclipse.jetty.continuation.Continuation;
import org.eclipse.jetty.continuation.ContinuationSupport;
import org.eclipse.jetty.http.HttpHeaders;
import org.eclipse.jetty.http.HttpURI;
import org.eclipse.jetty.servlets.ProxyServlet;

/**
 * Jetty's ProxyServlet with the hooks the media server's proxies need: the upstream exchange is
 * made by createHttpExchange (a LogDefaultHttpExchange by default), the target address by
 * proxyHttpURI from the whole request.
 */
public class MyProxyServlet extends ProxyServlet {

    protected HttpExchange createHttpExchange(HttpServletRequest request, HttpServletResponse response, Continuation continuation) {
        return new LogDefaultHttpExchange(request, response, continuation);
    }

    /**
     * The default ignores the request and builds the address from its parts with the parent's
     * rule, so a subclass that overrides neither hook proxies as Jetty's servlet does.
     */
    protected HttpURI proxyHttpURI(HttpServletRequest request, String scheme, String serverName, int serverPort, String uri) throws MalformedURLException {
        return proxyHttpURI(scheme, serverName, serverPort, uri);
    }

    @Override
    public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;

        // CONNECT tunnels go to the parent's handler; none of the steps below apply to them.
        if ("CONNECT".equalsIgnoreCase(request.getMethod())) {
            handleConnect(request, response);
            return;
        }

        Continuation continuation = ContinuationSupport.getContinuation(request);
        // A request dispatched again, rather than for the first time, gets 504 instead of being
        // proxied a second time.
        if (!continuation.isInitial()) {
            response.sendError(HttpServletResponse.SC_GATEWAY_TIMEOUT);
            return;
        }

        HttpURI url = proxyHttpURI(request, request.getScheme(), request.getServerName(), request.getServerPort(), request.getRequestURI());
        // A null target means the subclass refuses this path, answered with 403.
        if (url == null) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        HttpExchange exchange = createHttpExchange(request, response, continuation);
        // The response side filters with the same skip list as the request headers below; other
        // exchange types do not receive the list here.
        if (exchange instanceof LogDefaultHttpExchange)
            ((LogDefaultHttpExchange) exchange).dontProxyHeaders = _DontProxyHeaders;
        exchange.setMethod(request.getMethod());
        exchange.setURL(url.toString());
        exchange.setVersion(request.getProtocol());

        // The tokens of the client's Connection header name more headers to drop, but the header
        // is only honoured when it also says keep-alive or close. For example "keep-alive, X-Foo"
        // drops X-Foo below, while "X-Foo" alone drops nothing.
        String connectionHeader = request.getHeader("Connection");
        if (connectionHeader != null) {
            connectionHeader = connectionHeader.toLowerCase(Locale.ENGLISH);
            if (!connectionHeader.contains("keep-alive") && !connectionHeader.contains("close"))
                connectionHeader = null;
        }

        boolean hasContent = false;
        Enumeration<?> names = request.getHeaderNames();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            String lower = name.toLowerCase(Locale.ENGLISH);
            // Skip-listed headers are dropped, except Content-Length, which is kept so the
            // upstream learns the length of any body.
            if (_DontProxyHeaders.contains(lower) && !"content-length".equals(lower))
                continue;
            if (connectionHeader != null && connectionHeader.contains(lower))
                continue;
            // the upstream host is the target's, not this server's
            if ("host".equals(lower))
                continue;
            // A body is forwarded when the client sent a Content-Type, or a Content-Length above
            // zero; a Content-Length of 0 on its own sends no body.
            if ("content-type".equals(lower)) {
                hasContent = true;
            } else if ("content-length".equals(lower)) {
                if (request.getContentLength() > 0)
                    hasContent = true;
            }
            // Every value of a repeated header is added, not just the first one.
            Enumeration<?> values = request.getHeaders(name);
            while (values.hasMoreElements()) {
                String value = (String) values.nextElement();
                if (value != null)
                    exchange.addRequestHeader(name, value);
            }
        }
        // Set rather than added, so only one Via and one X-Forwarded-For value go upstream.
        exchange.setRequestHeader(HttpHeaders.VIA, "1.1 (jetty)");
        exchange.setRequestHeader(HttpHeaders.X_FORWARDED_FOR, request.getRemoteAddr());

        // The HTTP client reads the client's input stream while it sends, which happens after
        // service has returned.
        if (hasContent) {
            InputStream in = request.getInputStream();
            exchange.setRequestContentSource(in);
        }

        // The parent's customization hooks run before the exchange is sent.
        customizeExchange(exchange, request);

        // A timeout of zero or less means the suspension never expires on its own; only the
        // exchange's complete() ends it. Suspending before send means a fast upstream answer never
        // meets a request that is not yet suspended.
        continuation.setTimeout(0);
        continuation.suspend(response);
        customizeContinuation(continuation);
        _client.send(exchange);
    }
}
