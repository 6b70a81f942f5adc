package org.media.device;

import java.util.Enumeration;
import java.util.Locale;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Tells the media server which client sent a request (from its User-Agent and DLNA headers), for
 * the clients that need a different answer, and logs requests.
 */
public class RequestUtils {

	private static final Logger LOG = Logger.getLogger(RequestUtils.class.getName());

	private static boolean headerContains(HttpServletRequest request, String header, String text) {
		String value = request.getHeader(header);
		return value != null && value.toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT));
	}

	private static boolean userAgentContains(HttpServletRequest request, String text) {
		return headerContains(request, "User-Agent", text);
	}

	/** The PlayStation 3 names itself in X-AV-Client-Info rather than in User-Agent. */
	public static boolean isPs3Request(HttpServletRequest request) {
		return headerContains(request, "X-AV-Client-Info", "PLAYSTATION 3") || userAgentContains(request, "PLAYSTATION 3");
	}

	public static boolean isChPrecision(HttpServletRequest request) {
		return userAgentContains(request, "CH Precision");
	}

	public static boolean isHegel(HttpServletRequest request) {
		return userAgentContains(request, "Hegel");
	}

	public static boolean isWinampMpeg(HttpServletRequest request) {
		return userAgentContains(request, "WinampMPEG");
	}

	/** Logs the request line, its headers and how long ago (ms) it arrived. */
	public static void logRequest(long timeStamp, HttpServletRequest request) {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format(Locale.ROOT, "%s %s%s from %s (%d ms)", request.getMethod(), request.getRequestURI(),
				request.getQueryString() == null ? "" : "?" + request.getQueryString(), request.getRemoteAddr(),
				System.currentTimeMillis() - timeStamp));
		Enumeration<String> names = request.getHeaderNames();
		while (names != null && names.hasMoreElements()) {
			String name = names.nextElement();
			sb.append(String.format("\n  %s: %s", name, request.getHeader(name)));
		}
		LOG.info(sb.toString());
	}
}
