/*
 * Proxies media streams from remote URLs and keeps a local, per-album copy of each fully received
 * stream so later requests can be served from disk. service first checks the cache, keyed by the
 * MD5 of the request path info, and forwards to the local /media/ path when the cached copy's
 * bitrate is good enough; otherwise it falls through to the proxy. proxyHttpURI turns the last
 * path segment into the remote URL through the URL encoder, which init reads from the servlet
 * context and which must be set before any request. createHttpExchange picks a caching exchange
 * only for plain full-stream GETs; that exchange copies response bytes into a temp file, validates
 * it when the response completes, moves it into the album directory and reports CACHING, CACHED or
 * NOT_CACHED to the now-playing screen.
 */
package com.evvera.android.bubbleupnp.mediaserver.servlet;

import android.media.MediaMetadataRetriever;

import com.evvera.android.bubbleupnp.BubbleUpnpApp;
import com.evvera.android.bubbleupnp.MainTabActivity;
import com.evvera.android.bubbleupnp.NowPlayingFragment;
import com.evvera.android.bubbleupnp.RemoteUPnPPrefs;
import com.evvera.android.utils.FileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.Locale;
import java.util.logging.Logger;

import app.audio.CommonUtils;
import app.audio.StringTransformer;
import app.audio.UrlEncoder;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.client.HttpExchange;
import org.eclipse.jetty.continuation.Continuation;
import org.eclipse.jetty.http.HttpHeaders;
import org.eclipse.jetty.http.HttpURI;

public class BubbleUPnPServerProxyServlet extends MyProxyServlet {
	private static final Logger log = Logger.getLogger(BubbleUPnPServerProxyServlet.class.getName());
	public final static String CONTEXT_PATH = "/bubbleupnpserver";
	/**
	 * Cache states passed to notifyCacheStatus and from there to the now-playing fragment.
	 */
	public final static int NOT_CACHED = 0;
	public final static int CACHING = 1;
	public final static int CACHED = 2;	
	/**
	 * Set in init from the servlet context attribute; it is used for path mapping and for decoding
	 * the albumKey and albumArtUri parameters.
	 */
	private StringTransformer _urlEncoder;
	
	/**
	 * Builds "/media/" plus the URL-encoded path of the cached document and forwards inside the
	 * same servlet context. CACHED is reported before forwarding; a false return lets service fall
	 * back to proxying.
	 */
	private boolean forwardCacheRequest(HttpServletRequest request, HttpServletResponse response, androidx.documentfile.provider.DocumentFile file) throws ServletException, IOException {
		String path = String.format("/media/%s", UrlEncoder.encodeUtf8(file.getUri().getPath()));
		javax.servlet.RequestDispatcher dispatcher = request.getRequestDispatcher(path);
		
		if (dispatcher == null) {
			log.warning("failed to get disptacher for: " + path);
			return false;
		}
		notifyCacheStatus(CACHED);
		dispatcher.forward(request, response);
		return true;
	}

	/**
	 * A cached file without a bitrate is accepted for any request. A request without a bitrate
	 * rejects any cached file that has one. Otherwise the cached bitrate must be at least the
	 * requested one: cached 192 and requested 128 gives true, cached 128 and requested 192 gives
	 * false.
	 */
	private boolean isBetterOrEqualBitrate(Integer cachedQualityVbr, Integer requestQualityVbr) {
		if (cachedQualityVbr == null)
			return true;
		if (requestQualityVbr == null)
			return false;
		if (cachedQualityVbr < requestQualityVbr)
			return false;
		return true;
	}

	/**
	 * Any exception while decoding the key or getting the directory is logged and turned into
	 * null, which callers treat as "do not use the cache".
	 */
	private androidx.documentfile.provider.DocumentFile makeFileAlbumDir(String albumKey) {
		try {
			return BubbleUPnPServerMediaCache.getFileAlbumDir(_urlEncoder.decode(albumKey), true);
		} catch (Exception e) {
			log.warning("cannot make album dir: " + e);
		}
		return null;
	}

	/**
	 * Only the path info is hashed, so requests that differ only in query parameters such as
	 * bitrate share one cache key.
	 */
	private static String makeFileMD5(HttpServletRequest request) {
		String filePath = request.getPathInfo();
		
		if (filePath == null)
			return null;
		return CommonUtils.md5OfString(filePath);
	}

	/**
	 * Returns quietly when no activity or fragment exists, so caching still works with no UI on
	 * screen.
	 */
	private void notifyCacheStatus(int status) {
		MainTabActivity activity = MainTabActivity.getInstance();
		
		if (activity == null)
			return;
		NowPlayingFragment nowPlayingFragment = activity.getNowPlayingFragment();
		if (nowPlayingFragment == null)
			return;
		nowPlayingFragment.setCacheStatus(status);
	}

	private void sendInternalError(HttpServletResponse response, String message) throws IOException {
		log.warning(message);
		response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message);
	}

	/**
	 * Copies the proxied response into a temp file as it streams. _fileOutput is non-null only
	 * while caching is active; setting it back to null abandons caching for the rest of the
	 * exchange.
	 */
	private class CacheDefaultHttpExchange extends LogDefaultHttpExchange {
		BufferedOutputStream _fileOutput;
		File _file;
		String _fileExt;
		androidx.documentfile.provider.DocumentFile _albumDir;
		String _fileMD5;
		String _bitrate;
		Long _contentLength;
		URI _albumArtUri;
		boolean _seenContent = false;
		Long _requestDuration;
		
		public CacheDefaultHttpExchange(HttpServletRequest request, HttpServletResponse response, Continuation connection) {
			super(request, response, connection);
			_fileMD5 = makeFileMD5(request);
		}
		
		/**
		 * Runs on the first content chunk, after the headers have set _contentLength. Each early
		 * return leaves _fileOutput null, so the response is still proxied but not cached.
		 */
		private void createFileOutput() {
			if (_fileMD5 == null) {
				log.warning("not caching: null file md5");
				return;
			}
			String albumKey = request.getParameter("albumKey");
			_albumDir = makeFileAlbumDir(albumKey);
			
			if (_albumDir == null) {
				log.warning("not caching: null album key");
				return;
			}
			
			_bitrate = request.getParameter("bitrate");

			// A stream without a bitrate parameter is only cached when Content-Length is known,
			// because validateFile then checks the exact size. Streams with a bitrate can be
			// checked by duration instead.
			if (_contentLength == null && _bitrate == null) {
				log.warning("not caching: no Content-Length defined for untranscoded stream");
				return;
			}
			
			try {
				// The temp file goes to the default temp directory and is copied into the album
				// directory only after validation.
				_file = File.createTempFile("cache", null);
			} catch (IOException e) {
				log.warning("cannot create temp file: " + e);
				return;
			}
	        try {
	        	_fileOutput = new BufferedOutputStream(new FileOutputStream(_file), 8192);
			} catch (FileNotFoundException e) {
				log.warning(String.format("file '%s' cannot be open for writing: %s", _file, e));
				return;			
			}
			_fileExt = CommonUtils.extensionOf(request.getPathInfo());
			
			String albumArtUriStr = request.getParameter("albumArtUri");
			
			if (albumArtUriStr != null) {
				try {
					// A bad album art URI only leaves _albumArtUri null; caching continues without
					// it.
					_albumArtUri = new URI(_urlEncoder.decode(albumArtUriStr));
				} catch (Exception e) {
					log.warning(String.format("cannot create URI from '%s': %s", albumArtUriStr, e));
				}				
			}
			
			// Captured now so validateFile can compare it with the duration of the received file.
			_requestDuration = getRequestDuration();
			
			log.info(String.format("opened '%s' for writing (Content-Length: %s)", _file, _contentLength));
		}

		/**
		 * The retriever reports milliseconds; integer division gives whole seconds, for example
		 * "215480" becomes 215. It returns null when the duration is missing or unparsable, and
		 * rethrows when the file cannot be opened. The retriever is released in every case.
		 */
		private Long getFileDuration(File file) throws Exception {

			MediaMetadataRetriever mmr = new MediaMetadataRetriever();

			try {
		        try {
					mmr.setDataSource(file.getAbsolutePath());
				} catch (Exception e) {
					log.warning(String.format("cannot set data source '%s': %s", file.getAbsolutePath(), e));
					throw e;
				}
		        
		        String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

		        if (durationStr == null) {
					log.warning(String.format("cannot extract duration from '%s'", file));
		        	return null;
		        }

		        Long duration = CommonUtils.parseLongOrNull(durationStr);
		        
		        if (duration == null)
		        	return null;
		        return duration / 1000;
			} finally {
				mmr.release();
			}
		}

		/**
		 * The request's duration parameter is compared in seconds against getFileDuration. It
		 * returns null when the parameter is absent or not a number.
		 */
		private Long getRequestDuration() {
			String durationStr = request.getParameter("duration");

			if (durationStr == null) {
				log.warning("no UPnP duration found in request");
				return null;
			}

			return CommonUtils.parseLongOrNull(durationStr);
		}

		/**
		 * Does nothing unless caching is active. Nulling _fileOutput stops later writes and makes
		 * onResponseComplete skip validation.
		 */
		private void removeIncompleteFile() {
			if (_fileOutput == null)
				return;
			notifyCacheStatus(NOT_CACHED);			
			org.seamless.util.io.IO.closeQuietly(_fileOutput);
			_fileOutput = null;
			
			if (_file.delete())
				log.info(String.format("deleted incomplete file: %s", _file));
			else
				log.warning(String.format("could not delete incomplete file: %s", _file));
		}

		/**
		 * The file must exist and be larger than 100000 bytes. With a Content-Length, the size
		 * must match it exactly. Without one, a failed duration read rejects the file, a missing
		 * duration on either side accepts it, and otherwise the two must differ by at most 1
		 * second: 215 against 216 passes, 215 against 217 fails.
		 */
		private boolean validateFile() {
			
			if (!_file.exists()) {
				log.warning(String.format("%s: file does not exist", _file));
				return false;
			}
						
			if (_file.length() <= 100000) {
				log.warning(String.format("%s: size is < 100 Kb", _file));
				return false;				
			}

			if (_contentLength == null) {
				// no Content-Length defined: happens with transcoding if Content-Length is undefined
				// check both duration and file/requested duration match
				
				Long fileDuration;
				
				try {
					fileDuration = getFileDuration(_file);
				} catch (Exception e) {
					return false;
				}
				
				if (fileDuration == null || _requestDuration == null)
					return true;
				
				if (Math.abs(fileDuration - _requestDuration) < 2) {
					log.info(String.format("%s: file duration and UPnP metadata duration match", _file));
					return true;				
				}

				log.warning(String.format(Locale.ROOT, "%s: file duration and UPnP metadata duration do not match (%d != %d)", _file, fileDuration, _requestDuration));
				return false;
				
			} else if (_file.length() != _contentLength) {
				log.warning(String.format(Locale.ROOT, "%s: file size and stream Content-Length do not match (%d != %d)", _file, _file.length(), _contentLength));
				return false;				
			} else
				log.info(String.format("%s: file size and stream Content-Length match", _file));
			return true;		
		}
		
		@Override
		protected void onException(Throwable ex) {
			super.onException(ex);
			removeIncompleteFile();
		}
		
		@Override
		protected void onResponseComplete() throws IOException {
			org.seamless.util.io.IO.closeQuietly(_fileOutput);

			try {
				super.onResponseComplete();
			} catch (IOException e) {
				log.warning("error in onResponseComplete: " + e);
				org.apache.commons.io.FileUtils.deleteQuietly(_file);
				notifyCacheStatus(NOT_CACHED);
				throw e;
			}
			// A null output means caching never started or was abandoned, so there is nothing to
			// validate.
			if (_fileOutput == null)
				return;

			if (!validateFile()) {
				log.warning(String.format("deleted invalid tmp file '%s'", _file));
				org.apache.commons.io.FileUtils.deleteQuietly(_file);
				notifyCacheStatus(NOT_CACHED);
				return;
			}

			// The cache file is named from the path MD5, the extension and the bitrate; a null
			// result abandons caching.
			androidx.documentfile.provider.DocumentFile cacheFile = BubbleUPnPServerMediaCache.makeCacheFile(_albumDir, _fileMD5, _fileExt, _bitrate);
			
            if (cacheFile == null) {
            	org.apache.commons.io.FileUtils.deleteQuietly(_file);
				notifyCacheStatus(NOT_CACHED);            	
            	return;
            }
            
            // Registration with the album art URI happens only after a successful copy.
            if (FileUtils.copyFileToDocument(_file, cacheFile)) {
				log.info(String.format("copied %s => %s", _file, cacheFile.getUri()));
				BubbleUPnPServerMediaCache.addCachedFile(cacheFile, _albumArtUri);
				org.apache.commons.io.FileUtils.deleteQuietly(_file);
				notifyCacheStatus(CACHED);            	
            } else {
				log.warning(String.format("failed to rename %s => %s", _file, cacheFile.getUri()));
            	org.apache.commons.io.FileUtils.deleteQuietly(_file);
				notifyCacheStatus(NOT_CACHED);            	
            }
		}
		
		@Override
		protected void onResponseContent(org.eclipse.jetty.io.Buffer content) throws IOException {

			if (!_seenContent) {
				_seenContent = true;
				createFileOutput();
				if (_fileOutput != null)
					notifyCacheStatus(CACHING);				
			}

			if (_fileOutput != null) {
				try {
					_fileOutput.write(content.asArray());
				} catch (IOException e) {
					log.warning(String.format("cannot write to file '%s': %s", _file, e));
					removeIncompleteFile();
				}
			}
			try {
				super.onResponseContent(content);
			} catch (IOException e) {
				log.warning(String.format("super.onResponseContent: '%s': %s", _file, e));
				removeIncompleteFile();
				throw e;
			}
		}
		
		@Override
		protected void onResponseHeader(org.eclipse.jetty.io.Buffer name, org.eclipse.jetty.io.Buffer value) throws IOException {
			super.onResponseHeader(name, value);
			
			if (org.eclipse.jetty.http.HttpHeaders.CONTENT_LENGTH_BUFFER.equals(name)) {
				try {
					_contentLength = Long.parseLong(value.toString());				
				} catch (NumberFormatException e) {
					log.warning("cannot parse Content-Length: " + value);
				}
			}
		}
	}
	
	@Override
	protected HttpExchange createHttpExchange(HttpServletRequest request, HttpServletResponse response, Continuation connection) {
		String range = request.getHeader("Range");
		
		if (CommonUtils.extensionOf(request.getPathInfo()) == null || 
				request.getMethod().equals("HEAD") ||
				!(range == null || range.toLowerCase(Locale.US).equals("bytes=0-"))) {
			log.info("got HEAD request, range request, or path request has no extension: no caching");
			return new LogDefaultHttpExchange(request, response, connection);
		}
		return new CacheDefaultHttpExchange(request, response, connection);
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
	    // The superclass is initialised before the encoder is read.
	    super.init(config);
	    
	    _urlEncoder = (StringTransformer) config.getServletContext().getAttribute("ATTR_URL_ENCODER");
	}

	@Override
	protected HttpURI proxyHttpURI(HttpServletRequest request, String scheme, String serverName, int serverPort, String path) throws MalformedURLException {
		String[] segments = path.split("/");
		
		if (segments.length != 3) {
			String message = "bad proxy stream path request: " + path;
			log.warning(message);
			throw new MalformedURLException(message);
		}
		StringTransformer.Mapping mapping = _urlEncoder.findMapping(segments[2], true);
		
		if (mapping == null || mapping.getUrl() == null) {
			String message = "unknown proxy stream path request: " + path;
			log.warning(message);
			throw new MalformedURLException(message);
		}
		String url = mapping.getUrl();
		String bitrate = request.getParameter("bitrate");
		
		if (bitrate != null) {
			String strippedURL = CommonUtils.stripQuery(url);
			boolean seekable = RemoteUPnPPrefs.isSeekableTracksEnabled(BubbleUpnpApp.getInstance());
			url = strippedURL + String.format("?bitrate=%s%s", bitrate, seekable ? "&seekable" : "");
		}
		log.info(String.format("proxying %s => %s", path, url));
		
		return new HttpURI(url);
	}

	@Override
	public void service(javax.servlet.ServletRequest req1, ServletResponse res) throws ServletException, IOException {
		HttpServletRequest request = (HttpServletRequest) req1;
		HttpServletResponse response = (HttpServletResponse) res;
		String path = request.getPathInfo().substring(1);	// remove leading slash

		// Paths without an extension skip the mapping check and the cache and go straight to the
		// byte proxy.
		if (CommonUtils.extensionOf(path) == null) {
			// if no extension found, use byte proxy
			log.warning("no file extension found for: " + path);
			super.service(request, response);
			return;							
		}

		StringTransformer.Mapping mapping = _urlEncoder.findMapping(path, false);
		
		if (mapping == null || mapping.getUrl() == null) {
			String message = "error decoding proxy stream path request: " + request.getPathInfo();
			log.warning(message);
			response.sendError(HttpServletResponse.SC_NOT_FOUND, message);
			return;
		}
		log.info("proxy mapping url = " + mapping.getUrl());
		String fileMD5 = makeFileMD5(request);
		
		if (fileMD5 == null) {
			
			sendInternalError(response, "failed to generate file md5 from request");
			return;			

		}
		String albumKey = request.getParameter("albumKey");
		
		if (albumKey == null) {
			String message = "missing album key parameter";
			log.warning(message);
			response.sendError(HttpServletResponse.SC_NOT_FOUND, message);
			return;
		}		
		// If the album directory cannot be made or no cached entry exists, the request simply
		// falls through to proxying.
		androidx.documentfile.provider.DocumentFile albumDir = makeFileAlbumDir(albumKey);
		
		if (albumDir != null) {
			BubbleUPnPServerMediaCache.CacheFileInfo info = BubbleUPnPServerMediaCache.getCacheFileInfo(albumDir, fileMD5);
			
			if (info != null) {
				String requestQualityVbrStr = request.getParameter("bitrate");
				Integer requestQualityVbr = null;
				
				if (requestQualityVbrStr != null) {
					try {
						// An unparsable bitrate is treated as absent, so any cached file that has
						// a bitrate counts as lower quality and is removed.
						requestQualityVbr = Integer.parseInt(requestQualityVbrStr);
					} catch (NumberFormatException e) {
						log.warning("invalid bitrate: " + requestQualityVbrStr);
					}
				}

				androidx.documentfile.provider.DocumentFile cachedFile = info.getFile();
				Integer cachedQualityVbr = info.getBitrate();

				if (isBetterOrEqualBitrate(cachedQualityVbr, requestQualityVbr)) {
					log.info(String.format("using cached file for: %s (cache bitrate: %s, request bitrate: %s) => %s",
							mapping.getUrl(), cachedQualityVbr, requestQualityVbr, cachedFile.getUri()));
					// If forwarding fails, control falls through and the stream is proxied
					// instead.
					if (forwardCacheRequest(request, response, cachedFile))
						return;
				} else {
					// delete lower quality version
					log.info("removing lower bitrate version: " + cachedFile);
					BubbleUPnPServerMediaCache.removeCachedFile(cachedFile);
				}
			}
		}
		
		super.service(req1, res);
		return;
	}
}
