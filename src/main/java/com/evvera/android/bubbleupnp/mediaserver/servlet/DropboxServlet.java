/*
 * Serves files from the logged-in Dropbox account under paths of the form /<kind>/<encoded
 * name>.<ext>, where kind is stream, thumbget, coverextract or thumbextract. Streams are resolved
 * to Dropbox temporary links, cached per file path for four hours, and then either redirected to
 * or forwarded through the local proxy. Image kinds are built fully in memory so Content-Length
 * can be set before the body is written. The static helpers build the matching
 * "/proxy/dropbox/<kind>" prefixes for use elsewhere.
 */
package com.evvera.android.bubbleupnp.mediaserver.servlet;

import android.graphics.Bitmap;
import android.os.SystemClock;

import com.evvera.android.bubbleupnp.BubbleUpnpApp;
import com.evvera.android.bubbleupnp.mediaserver.MediaItemMetadata;
import com.evvera.android.bubbleupnp.mediaserver.prefs.DropboxPrefsActivity;
import com.evvera.android.utils.BitmapUtils;
import com.evvera.upnp.servlets.JettyUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import app.audio.AudioFormats;
import app.audio.ByteCodec;
import app.audio.CommonUtils;
import app.audio.MimeTypeUtils;
import app.audio.StopWatch;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.GetThumbnailBuilder;
import com.dropbox.core.v2.files.ThumbnailFormat;
import com.dropbox.core.v2.files.ThumbnailSize;
import com.dropbox.core.DbxException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jupnp.support.model.dlna.DLNAProfiles;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.io.EofException;

public class DropboxServlet extends RedirectOrProxyForwardServlet {
	private static final Logger log = Logger.getLogger(DropboxServlet.class.getName());
	public static final String SERVLET_PATH = "/dropbox";
	private static final String STREAM_PATH_SEGMENT = "stream";
	private static final String COVEREXTRACT_PATH_SEGMENT = "coverextract";
	private static final String THUMBGET_PATH_SEGMENT = "thumbget";
	private static final String THUMBEXTRACT_PATH_SEGMENT = "thumbextract";

	/**
	 * Keyed by Dropbox file path and safe for concurrent requests. This code only adds or replaces
	 * entries, replacing them once they expire.
	 */
	Map<String, CacheEntry> _playURICache = new ConcurrentHashMap<>();
	
	private class CacheEntry {
		String _url;
		long _expireTimestamp;
		
		public CacheEntry(String url) {
			_url = url;
			// elapsedRealtime is monotonic, so changes to the wall clock do not affect expiry; 4
			// hours is 14,400,000 ms.
			_expireTimestamp = SystemClock.elapsedRealtime() + 4 * 60 * 60 * 1000; // 4 hours
		}

		public String getPathStreamURI() {
			return _url;
		}
		
		public boolean isExpired() {
			return SystemClock.elapsedRealtime() > _expireTimestamp;
		}
	}
	
	/**
	 * For example, this gives "/proxy/dropbox/coverextract".
	 */
	public static String getCoverExtractPathSegment() {
		return makeFullPathSegment(COVEREXTRACT_PATH_SEGMENT);
	}

	/**
	 * Reads the embedded picture through the resolved stream URI. When there is none, it sends a
	 * 500 and returns null, and callers must then return without writing.
	 */
	private ByteArrayInputStream getFileEmbeddedImageInputStream(HttpServletResponse response, DbxClientV2 client, String filePath) throws DbxException, IOException, URISyntaxException {
		byte[] imageBytes = MediaItemMetadata.getPictureBytes(getPathSteamURI(client, filePath));

		if (imageBytes == null) {
			JettyUtils.sendInternalError(response, String.format("cannot extract file embedded cover: %s", filePath));
			return null;
		}
		return new ByteArrayInputStream(imageBytes);
	}
	
	public static String getStreamPathSegment() {
		return makeFullPathSegment(STREAM_PATH_SEGMENT);
	}

	public static String getThumbnailExtractPathSegment() {
		return makeFullPathSegment(THUMBEXTRACT_PATH_SEGMENT);
	}
	
	public static String getThumbnailGetPathSegment() {
		return makeFullPathSegment(THUMBGET_PATH_SEGMENT);
	}
	
	public static boolean isStreamPath(String path) {
		return path.startsWith(getStreamPathSegment());
	}
	
	private static String makeFullPathSegment(String pathSegment) {
		return "/proxy" + SERVLET_PATH + "/" + pathSegment;
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, javax.servlet.ServletException {
		String path = request.getPathInfo();
				
		if (!path.startsWith("/")) {
			JettyUtils.badRequest(request, "dropbox: not starting with /");
		}
		// For example, "/stream/abc.mp3" splits into "", "stream" and "abc.mp3".
		String segments[] = path.split("/");

		if (segments.length != 3) {
			JettyUtils.badRequest(request, "dropbox: unexpected path");
		}
		DbxClientV2 client = DropboxPrefsActivity.getClient(BubbleUpnpApp.getInstance().getApplicationContext());
	
		if (client == null) {
			JettyUtils.sendInternalError(response, "dropbox: no account logged to dropbox");
			return;
		}
        String ext = CommonUtils.extensionOf(path);
        
        if (ext == null) 
        	JettyUtils.badRequest(request, "dropbox: no extension");
        
        // This MIME type is also the response type for coverextract; both thumbnail kinds override
        // it with PNG.
        String mime = MimeTypeUtils.getMimeTypeFromExtension(ext);
        
        if (mime == null) {
        	JettyUtils.badRequest(request, String.format("dropbox: cannot get mime-type from ext (%s)", ext));
        }
        
        String fileMd5 = CommonUtils.baseName(segments[2]);
        // The base name of the last segment, without its extension, is decoded with ByteCodec into
        // the Dropbox file path.
        String filePath = new String(ByteCodec.decode(fileMd5, 16));
        
        try {
			String linkType = segments[1];
			
			switch (linkType) {
				case STREAM_PATH_SEGMENT:
					String uri = getPathSteamURI(client, filePath);
					
					// Formats known to AudioFormats are always forwarded through the proxy with
					// useCircularBuffer. Other formats are redirected to the temporary link unless
					// useProxy asks for proxying.
					boolean isFormatLossless = AudioFormats.isKnownMime(mime);
					if (!isFormatLossless && !useProxy(request, uri)) {
						log.info(String.format("dropbox: redirecting %s => %s", request.getPathInfo(), uri));
						response.sendRedirect(uri);
					} else {
						// The forwarded path carries the encoded URL plus noredirect and the
						// original request URI as query parameters.
						String targetPath = "/" + _urlEncoder.encodeUrl(uri, mime, true);
						targetPath += "?noredirect";
						targetPath += String.format("&originalPath=%s", request.getRequestURI());

						if (isFormatLossless)
							targetPath += String.format("&%s", "useCircularBuffer");
						
						request.getRequestDispatcher(targetPath).forward(request, response);
					}
					return;

				case THUMBGET_PATH_SEGMENT:
					// Dropbox returns a 128x128 PNG. It is buffered so its byte count can be sent
					// as Content-Length before the body.
					GetThumbnailBuilder thumbnailBuilder = client.files().getThumbnailBuilder(filePath);
					thumbnailBuilder.withFormat(ThumbnailFormat.PNG);
					thumbnailBuilder.withSize(ThumbnailSize.W128H128);
					InputStream in = thumbnailBuilder.start().getInputStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					int count = IOUtils.copy(in, out);
					
					mime = DLNAProfiles.PNG_TN.getContentFormat();
					response.setContentType(mime);
					JettyUtils.handleGetContentFeaturesHeader(request, response, mime);
					response.setContentLength(count);
					IOUtils.copy(new ByteArrayInputStream(out.toByteArray()), response.getOutputStream());
					break;

				case COVEREXTRACT_PATH_SEGMENT: {
					ByteArrayInputStream inputStream = getFileEmbeddedImageInputStream(response, client, filePath);
					if (inputStream == null)
						return;
					response.setContentType(mime);
					JettyUtils.handleGetContentFeaturesHeader(request, response, mime);
					// Nothing has been read from the array stream yet, so available() equals the
					// full image length.
					response.setContentLength(inputStream.available());
					IOUtils.copy(inputStream, response.getOutputStream());
					break;
				}

				case THUMBEXTRACT_PATH_SEGMENT: {
					ByteArrayInputStream inputStream = getFileEmbeddedImageInputStream(response, client, filePath);
					if (inputStream == null)
						return;
					// The embedded cover is decoded scaled with 160 and re-encoded as PNG; a
					// failed decode or a failed compress both send a 500.
					Bitmap origBitmap = BitmapUtils.decodeStreamScaled(inputStream, 160, false);

					if (origBitmap == null) {
						JettyUtils.sendInternalError(response, "dropbox: could not compress resized bitmap");
						return;
					}
					out = new ByteArrayOutputStream();
					
					if (!origBitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
						JettyUtils.sendInternalError(response, "dropbox: could not compress resized bitmap");
						return;
					}
					mime = DLNAProfiles.PNG_TN.getContentFormat();
					response.setContentType(mime);
					JettyUtils.handleGetContentFeaturesHeader(request, response, mime);
					response.setContentLength(out.size());
					IOUtils.copy(new ByteArrayInputStream(out.toByteArray()), response.getOutputStream());
					break;
				}
				default:
					JettyUtils.badRequest(request, "dropbox: unmanaged request path");
					break;
			}
		} catch (DbxException e) {
			JettyUtils.sendInternalError(response, String.format("dropbox: error resolving streaming URL: %s: %s", filePath, DropboxPrefsActivity.getErrorDisplayString(e)));
		} catch (Exception e) {
			org.seamless.util.Exceptions.restoreInterrupt(e);
			if (!(e instanceof EofException))
				log.warning(String.format("dropbox: error resolving streaming URL: %s: %s", filePath, e));
			if (e instanceof IOException)
				throw (IOException) e;
			throw new IOException(e.toString());
		}
	}
	
	/**
	 * Reuses a cached temporary link unless it is missing or expired, in which case a fresh one is
	 * fetched and stored. The link is then passed through the redirect manager, and the elapsed
	 * time is logged even when an exception is thrown.
	 */
	public String getPathSteamURI(DbxClientV2 client, String filePath) throws URISyntaxException, MalformedURLException, DbxException {
		StopWatch sw = new StopWatch();

		try {
			CacheEntry entry;

			entry = _playURICache.get(filePath);
			
			if (entry == null || entry.isExpired()) {
				entry = new CacheEntry(client.files().getTemporaryLink(filePath).getLink());
				_playURICache.put(filePath, entry);
			}
			return _urlRedirectManager.resolve(new URI(entry.getPathStreamURI())).toString();
		} finally {
			sw.logElapsed("dropbox: getPathStreamURI");
		}
	}
	
	@Override
	protected boolean supportsHEAD(String path) {
		return false;
	}
}
