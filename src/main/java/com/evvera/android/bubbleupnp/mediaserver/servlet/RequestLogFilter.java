/*
 * Servlet filter that logs each request, with its Jetty timestamp, through RequestUtils unless its
 * User-Agent equals the one given at construction. It then passes the request down the chain in
 * every case.
 */
package com.evvera.android.bubbleupnp.mediaserver.servlet;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Request;
import org.media.device.RequestUtils;

public class RequestLogFilter implements Filter {

	/**
	 * User-Agent whose requests go unlogged; null means every request is logged.
	 */
	final String _userAgentToFilter;
	
	public RequestLogFilter(String userAgentToFilter) {
		_userAgentToFilter = userAgentToFilter;
	}

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain filterChain) throws IOException, ServletException {
		
		// Casting to Jetty's Request for the timestamp requires requests served by Jetty.
		if (_userAgentToFilter == null || !_userAgentToFilter.equals(((HttpServletRequest)request).getHeader("User-Agent")))
            RequestUtils.logRequest(((Request)request).getTimeStamp(), (HttpServletRequest)request);
		
		filterChain.doFilter(request, response);
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}


}
