/*
 * Answers a GET carrying a media URL by running a single ffmpeg pass that writes every subtitle
 * stream found by ffprobe to its own SRT temp file, then sending those files back as a zip. The
 * URL is resolved, adjusted for NAT loopback and checked to be HTTP. Cached probe info then gives
 * the stream list, and each stream adds one -map/-f srt output to the command. Temp files are
 * deleted in finally, so they are removed even when ffmpeg or zipping fails.
 */
package com.evvera.upnp.servlets;

import com.evvera.upnp.bubbleupnpserver.BubbleUPnPServer;
import com.evvera.upnp.bubbleupnpserver.MediaInfo2;
import com.evvera.upnp.bubbleupnpserver.StreamInfo2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import app.audio.StringTransformer;
import app.audio.ZipUtils;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;

public class ExtractAllSubtitlesServlet extends HttpServlet
{
	private static final Logger log = Logger.getLogger(ExtractAllSubtitlesServlet.class.getName());
	public static final String SERVLET_PATH = "/extractallsubs";
	/**
	 * ffmpeg's -timeout takes microseconds, so 10000000 means 10 seconds.
	 */
	public static final String TIMEOUT_MICROSEC = "10000000";

	/**
	 * Passed to fixNatLoopbackURL when the request URL is rewritten.
	 */
	StringTransformer _urlEncoder;

	public ExtractAllSubtitlesServlet(StringTransformer urlEncoder)
	{
		_urlEncoder = urlEncoder;
	}

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		String filePath = req.getParameter("url");
		if (filePath == null) {
			// A request without a url parameter gets a not-found error.
			JettyUtils.sendNotFoundError(resp, "missing parameter");
			return;
		}
		filePath = Config.INSTANCE.fixNatLoopbackURL(BubbleUPnPServer.resolveUrl(filePath), _urlEncoder);
		// Only HTTP URLs go past this point.
		if (!JettyUtils.requireHttpUrl(resp, filePath))
			return;

		List<String> command = new ArrayList<>();
		// -y is needed because createTempFile has already created each output file, and ffmpeg
		// would otherwise stop to ask about overwriting it.
		command.addAll(Arrays.asList(
				"ffmpeg",
				"-timeout", TIMEOUT_MICROSEC,
				"-y",
				"-i", filePath
		));

		// Probes with no user agent but with the request's header parameter; the config decides
		// whether cloud ffprobe may be used.
		final MediaInfo2 mi = FFMpegUtils.getCachedFFProbeInfo(filePath, null, JettyUtils.getHttpHeadersParam(req), Config.INSTANCE.getAllowCloudFfprobe());

		List<File> outFiles = new ArrayList<>();
		List<String> outFileNames = new ArrayList<>();
		try {
			// one temporary srt output per subtitle stream, all produced by a single ffmpeg run
			for (StreamInfo2 streamInfo : mi.getSubtitleStreams()) {
				// A null suffix gives the default ".tmp" extension.
				File outputPath = File.createTempFile("bubblesubtitle", null);
				outFiles.add(outputPath);
				// Zip entries are named by stream index; for example, stream 3 becomes the entry
				// "3".
				outFileNames.add(String.valueOf(streamInfo.index));


				// For index 3 this adds "-map 0:3 -c:0 srt -f srt <temp path>". Here -c:0 applies
				// to the single mapped stream of that output.
				command.addAll(Arrays.asList(
						"-map", String.format(Locale.ROOT, "0:%d", streamInfo.index),
						"-c:0", "srt",
						"-f", "srt",
						outputPath.getPath()));
			}

			log.info("extracting subtitles from: " + filePath);
			FFMpegUtils.runFFMPEG(command, resp.getOutputStream());
			resp.setContentType("application/octet-stream");
			// A length of -1 plus Connection: close leaves the client to read until the connection
			// ends.
			resp.setContentLength(-1);
			resp.setHeader("Connection", "close");
			ZipUtils.zipFiles(resp.getOutputStream(), outFiles, outFileNames);
		} finally {
			for (File outFile : outFiles) {
				// deleteQuietly ignores delete failures, so cleanup cannot replace an exception
				// that is already propagating.
				FileUtils.deleteQuietly(outFile);
			}
		}
	}

}
