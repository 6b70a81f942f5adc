/*
 * Streams a WAV response whose data section holds no real audio: a generated header followed by a
 * byte count derived from the requested duration and format. Parameters default to 2 channels, 16
 * bits, 44100 Hz and 0 ms, so a bare request returns only the 44-byte header.
 */
package com.evvera.upnp.servlets;

import java.io.IOException;
import java.util.logging.Logger;

import app.audio.AudioUtils;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.input.NullInputStream;

public class GenWAVServlet extends HttpServlet {
	public final static String CONTEXT_PATH = "/genwav";
	private static final Logger log = Logger.getLogger(GenWAVServlet.class.getName());
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		int channels = JettyUtils.getIntRequestParameter(request, "channels", 2);
		int bitsPerSample = JettyUtils.getIntRequestParameter(request, "bitsPerSample", 16);
		int sampleRate = JettyUtils.getIntRequestParameter(request, "samplerate", 44100);
		int emptyDurationMs = JettyUtils.getIntRequestParameter(request, "durationMs", 0);
		// The cast to long comes before the multiplication so byte rate times milliseconds cannot
		// overflow int; for example a byte rate of 176400 with durationMs 500 gives 88200 data
		// bytes.
		long contentLength = (long) AudioUtils.byteRate(sampleRate, channels, bitsPerSample / 8) * emptyDurationMs / 1000;

		response.setContentType("audio/wav");
		// Adds the 44-byte RIFF/WAV header that is written ahead of the data.
		response.setContentLength((int) contentLength + 44);
		response.setHeader("Accept-Ranges", "none");
		response.setHeader("Connection", "close");
		response.setHeader("Cache-Control", "no-cache");


		byte[] wavHeader = AudioUtils.createWavHeader(sampleRate, channels, bitsPerSample, contentLength);

		org.seamless.util.io.IO.writeBytes(response.getOutputStream(), wavHeader);

		// Supplies exactly contentLength bytes and then end of stream, so the body length matches
		// both the header and the declared Content-Length.
		NullInputStream inputStream = new NullInputStream(contentLength);
		org.seamless.util.io.IO.copy(inputStream, response.getOutputStream());
	}
}
