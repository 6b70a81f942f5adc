/*
 * Servlet filter that reports each request to Watchdog as a running task for as long as the rest
 * of the chain takes.
 */
package com.evvera.android.bubbleupnp.mediaserver.servlet;

import com.evvera.android.utils.Watchdog;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class RequestWatchdogFilter implements Filter {

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain filterChain) throws IOException, ServletException {
		
		Watchdog.taskStarted("Jetty request");
		// The finally block pairs every taskStarted with a taskFinished, even when the chain
		// throws.
		try {
			filterChain.doFilter(request, response);
		} finally {
			Watchdog.taskFinished("Jetty request");
		}
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	

}
