/*
 * init takes the URL encoder from a servlet-context attribute, and proxyHttpURI uses it to turn
 * the token after the slash back into the URL; the parent does all of the proxying. An unknown or
 * missing token throws MalformedURLException instead of returning null, so such a request does not
 * reach the parent's 403 answer.
 */
package com.evvera.android.bubbleupnp.mediaserver.servlet;

import java.net.MalformedURLException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.http.HttpURI;

import app.audio.StringTransformer;

/**
 * The media server's "/transparentproxy" context: relays "/&lt;token&gt;" to the URL the token
 * stands for (a remembered key or an encoded URL) unchanged, headers and ranges included.
 */
public class TransparentProxyServlet extends MyProxyServlet {
    private StringTransformer _urlEncoder;

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        _urlEncoder = (StringTransformer) config.getServletContext().getAttribute("ATTR_URL_ENCODER");
    }

    @Override
    protected HttpURI proxyHttpURI(HttpServletRequest request, String scheme, String serverName, int serverPort, String uri) throws MalformedURLException {
        String pathInfo = request.getPathInfo();
        // No path info, or just "/", leaves no token.
        if (pathInfo == null || pathInfo.length() < 2)
            throw new MalformedURLException("bad transparent proxy path: " + uri);
        String token = pathInfo.substring(1);
        // The token is looked up with the flag true first, then with false.
        StringTransformer.Mapping mapping = _urlEncoder.findMapping(token, true);
        if (mapping == null)
            mapping = _urlEncoder.findMapping(token, false);
        if (mapping == null || mapping.getUrl() == null)
            throw new MalformedURLException("unknown transparent proxy path: " + uri);
        return new HttpURI(mapping.getUrl());
    }
}
