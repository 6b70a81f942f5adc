/*
 * Answers a GET with the ffprobe output for the media named by the "url" parameter. The URL is
 * resolved, rewritten by the configuration with the injected string transformer, and must pass the
 * http(s) check before any probing starts. With format=json a fresh local probe runs under the
 * configured timeout; any other format reads the cached probe result. The probe text becomes the
 * response body, and a 404 is sent when the probe produced no output.
 */
package com.evvera.upnp.servlets;

import com.evvera.upnp.bubbleupnpserver.BubbleUPnPServer;
import com.evvera.upnp.bubbleupnpserver.MediaInfo2;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Logger;

import app.audio.StringTransformer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FFProbeServlet extends HttpServlet {
	public static final String SERVLET_PATH = "/ffprobe";
	
	private static final Logger log = Logger.getLogger(FFProbeServlet.class.getName());
	StringTransformer _urlEncoder;
	
	public FFProbeServlet(StringTransformer mediaUrlEncoder) {
		_urlEncoder = mediaUrlEncoder;
	}
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		
		String url = request.getParameter("url");
		if (url == null)  {
			JettyUtils.sendNotFoundError(response, "missing parameter");
			return;
		}

		url = BubbleUPnPServer.resolveUrl(url);
        url = Config.INSTANCE.fixNatLoopbackURL(url, _urlEncoder);
		if (!JettyUtils.requireHttpUrl(response, url))
			return;

		MediaInfo2 mediaInfo;
		String fileName = request.getParameter("ext");

		if ("json".equals(request.getParameter("format"))) {
			Map<String, String> httpHeaders = JettyUtils.getHttpHeadersParam(request);
			// The configured timeout is in seconds and is scaled to milliseconds here: a setting
			// of 20 gives 20000.
			int timeout = Config.INSTANCE.getFFprobeTimeoutSec() * 1000;
			mediaInfo = FFMpegUtils.getFFProbeInfoLocal(url, fileName, httpHeaders, timeout, true);

		} else {
			Map<String, String> httpHeaders = JettyUtils.getHttpHeadersParam(request);
			mediaInfo = FFMpegUtils.getCachedFFProbeInfo(url, fileName, httpHeaders, true);
		}

		if (mediaInfo.getProbeOutput() == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "empty ffprobe body");
			return;
		}

		response.getWriter().write(mediaInfo.getProbeOutput());
	}
}
