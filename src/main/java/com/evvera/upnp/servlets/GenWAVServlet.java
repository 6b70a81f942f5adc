package com.evvera.upnp.servlets;

import java.io.IOException;
import java.util.logging.Logger;

import app.audio.d;

import n.a.m_2;
import n.a.z.b;
import n.a.z.c;
import n.a.z.e;

import s.a.a.b.h.a;

public class GenWAVServlet extends b {
	public final static String CONTEXT_PATH = "/genwav";
	private static final Logger log = Logger.getLogger(GenWAVServlet.class.getName());
	
	@Override
	public void doGet(c request, e response) throws m_2, IOException {

		int channels = JettyUtils.getIntRequestParameter(request, "channels", 2);
		int bitsPerSample = JettyUtils.getIntRequestParameter(request, "bitsPerSample", 16);
		int sampleRate = JettyUtils.getIntRequestParameter(request, "samplerate", 44100);
		int emptyDurationMs = JettyUtils.getIntRequestParameter(request, "durationMs", 0);
		long contentLength = (long) d.e(sampleRate, channels, bitsPerSample / 8) * emptyDurationMs / 1000;

		response.h("audio/wav");
		response.c((int) contentLength + 44);
		response.setHeader("Accept-Ranges", "none");
		response.setHeader("Connection", "close");
		response.setHeader("Cache-Control", "no-cache");


		byte[] wavHeader = d.d(sampleRate, channels, bitsPerSample, contentLength);

		org.seamless.util.io.IO.writeBytes(response.b(), wavHeader);

		a inputStream = new a(contentLength);
		org.seamless.util.io.IO.copy(inputStream, response.b());
	}
}
