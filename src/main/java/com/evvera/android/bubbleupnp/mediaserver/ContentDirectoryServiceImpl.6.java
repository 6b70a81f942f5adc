package com.evvera.android.bubbleupnp.mediaserver;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Albums;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Images.Thumbnails;
import android.provider.MediaStore.MediaColumns;
import android.provider.OpenableColumns;
import android.util.Size;

import com.evvera.android.bubbleupnp.AndroidUpnpService;
import com.evvera.android.bubbleupnp.BubbleUpnpApp;
import com.evvera.android.bubbleupnp.mediaserver.servlet.InputStreamResource;
import com.evvera.android.bubbleupnp.mediaserver.servlet.MimeTypeFileResource;
import com.evvera.android.utils.AppUtils;
import com.evvera.android.utils.BitmapDownloader;
import com.evvera.android.utils.BitmapUtils;
import com.evvera.android.utils.FileUtils;
import com.evvera.android.utils.Watchdog;
import com.evvera.upnp.servlets.JettyUtils;
import com.real1.bebin2tv.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.dlna.DLNAProfiles;

public class ContentDirectoryServiceImpl extends org.jupnp.support.contentdirectory.AbstractContentDirectoryService {
	private static final Logger log = Logger.getLogger(ContentDirectoryServiceImpl.class.getName());

	private static final String[] videoItemProjection;

	public static Uri PICASA_CONTENT_URI;

	public static String SERVER_HEADER;

	protected final LocalMediaServer _mediaServer;

	protected final AndroidUpnpService _context;

	protected final ContentResolver _contentResolver;

	final List<SearchQuery> _searchQueries = new ArrayList<SearchQuery>();
	DocumentBuilderFactory _docBuilderFactory;

	protected int _contentFlags = 130952;

    protected boolean _isFSL = true;
    private List<File> _excludedRemoteDirs = new ArrayList<File>();

	public List<DIDLObject> genReqLicensedVersionItem(String itemId) {
		return genErrorMessageItem(itemId, String.format(AppUtils.decrypt(new byte[] { -59, -83, -68, 23, 85, 60, -93, 38, 30, 104, 8, 109, -70, 29, 104, -6, 114, 90, -38, 20, -79, 48, 58, -61, 7, 114, -71, -31, 13, -42, 87, 32, -110, -41, -48, 21, 20, -7, -50, 37, 41, -4, 94, -79, 119, -8, -24, -126 }), _context.getString(R.string.app_name), Build.MODEL));
	}

	protected abstract class SearchQuery {
		protected Pattern compiledPattern;
		protected String regex;

		public SearchQuery(String regex) {
			this.regex = regex;
		}

		protected abstract List<DIDLObject> browseItems(String didlID, String filter, SortCriterion[] orderBy) throws Exception;

		/**
		 * @return the first capturing group of the pattern found in input, or null
		 */
		public String extractGroup(String input) {
			if (compiledPattern == null) {
				try {
					compiledPattern = Pattern.compile(regex);
				} catch (PatternSyntaxException e) {
					log.warning(String.format("cannot compile pattern: %s: %s", regex, e));
					return null;
				}
			}

			Matcher matcher = compiledPattern.matcher(input);

			if (matcher.find()) {
				if (matcher.groupCount() < 1)
					return null;
				return matcher.group(1);
			}

			return null;

		}

	}

	public int getContentFlags() {
		return _contentFlags;
	}

	public DocumentBuilderFactory getDocumentBuilderFactory() {
		return _docBuilderFactory;
	}

	/**
	 * Try to load a bitmap from the given filename and apply it the orientation specified in the EXIF header
	 * 
	 * @param filename
	 * @param maxSize
	 *            max length of the output bitmap side
	 * @return input stream on resulting image or null if it cannot be obtained
	 * @throws FileNotFoundException
	 */
	public InputStreamResource getJpegRotateInputStreamResource(String filename, int maxSize) throws FileNotFoundException {
		Matrix matrix = getJpegTransformationMatrix(filename);
		if (matrix == null)
			return null;

		Bitmap bm = BitmapUtils.decodeFileScaled(filename, maxSize);
		if (bm == null)
			return null;

		bm = BitmapUtils.transformBitmap(bm, matrix);
		if (bm == null)
			return null;

		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if (!bm.compress(Bitmap.CompressFormat.JPEG, 100, baos)) {
			log.warning("cannot compress image to jpeg");
			return null;
		}
		byte[] buf = baos.toByteArray();
		InputStreamResource res;
		try {
			res = new InputStreamResource(filename, new ByteArrayInputStream(buf), buf.length, DLNAProfiles.JPEG_TN.getContentFormat());
		} catch (IOException e) {
			log.warning("cannot create input stream from image: " + e);
			return null;
		}
		return res;
	}

	/**
	 * Get a JPEG image transformation matrix based on the orientation found in the EXIF header
	 * 
	 * @param filename
	 * @return matrix or null if the orientation cannot be obtained
	 */
	public Matrix getJpegTransformationMatrix(String filename) {
		String mimeType = app.audio.MimeTypeUtils.getMimeType(filename);
		if (!app.audio.ImageFormats.isImageMimeType(mimeType))
			return null;

		try {
			return app.image.exif.ExifOrientation.matrixForOrientation(new androidx.exifinterface.media.ExifInterface(filename).getAttributeInt("Orientation", -1));
		} catch (IOException e) {
			log.warning(String.format("cannot read EXIF data from %s: %s", filename, e));
			return null;
		}
	}

	public LocalMediaServer getMediaServer() {
		return _mediaServer;
	}

	public org.eclipse.jetty.util.resource.Resource getResource(final String path, final javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response) throws Exception {
		String id = app.audio.CommonUtils.withoutExtension(path);

		Uri.Builder builder = new Uri.Builder();
		builder.scheme("content");
		builder.path(id);
		builder.authority("media");
		Uri uri = builder.build();

		response.setHeader("Server", SERVER_HEADER);
		response.setHeader("transferMode.dlna.org", "Streaming");
		response.setHeader("Cache-control", "no-cache");

		if (path.equals("/unavailable")) {
			return createDrawableInputStreamResource(path, request, response, R.drawable.ic_dialog_alert);
		}
		if (path.equals("/empty.mp3")) {
			return createEmptyInputStreamResource(path, "audio/mpeg", request, response);
		}
		if (path.equals("/empty.mp4")) {
			return createEmptyInputStreamResource(path, "video/mp4", request, response);
		}
		if (path.equals("/empty.png")) {
			return createEmptyInputStreamResource(path, "image/png", request, response);
		}
		if (path.startsWith("/drawable")) {
			String drawableName = path.substring("/drawable/".length());
			Resources resources = BubbleUpnpApp.getInstance2().getResources();
			int resId = resources.getIdentifier(drawableName, "drawable", BubbleUpnpApp.getInstance2().getPackageName());
			if (resId == 0) {
				throw new Exception("no drawable resource id found for: " + drawableName);
			}
			return createDrawableInputStreamResource(path, request, response, resId);
		}
		
		if (!_externalStorageAvailable) {
			throw new Exception("external storage is not available");
		}

		if (path.startsWith(Albums.EXTERNAL_CONTENT_URI.getPath())) {
            if(AppUtils.isQOrLater()) {
                Bitmap bitmap;
                try {
                    bitmap = _contentResolver.loadThumbnail(uri, new Size(2048, 2048), null);
                } catch (IOException e) {
                    if(!org.jupnp.http.RequestInfo.isPS3Request(request)) {
                        throw e;
                    }
                    JettyUtils.handleGetContentFeaturesHeader(request, response, DLNAProfiles.PNG_TN.getContentFormat());
                    return createDrawableInputStreamResource(path, request, response, R.drawable.nocover192);
                }
                return makeBitmapResource(request, response, path, bitmap);
            } else {
                Cursor c = _contentResolver.query(uri, new String[]{Albums.ALBUM_ART}, null, null, null);
                AppUtils.checkCursor(c);
                String filename = c.getString(0);
                c.close();
                if (filename == null) {
                    if(!org.jupnp.http.RequestInfo.isPS3Request(request)) {
                        throw new Exception("no file associated to "+uri);
                    }
                    JettyUtils.handleGetContentFeaturesHeader(request, response, DLNAProfiles.PNG_TN.getContentFormat());
                    return createDrawableInputStreamResource(path, request, response, R.drawable.nocover192);
                }
                DLNAProfiles profile = DLNAProfiles.JPEG_TN;
                JettyUtils.handleGetContentFeaturesHeader(request, response, profile.getContentFormat());
                return new MimeTypeFileResource(filename, profile.getContentFormat());
            }
        }

        final boolean isHDPIVideoThumbnail = org.jupnp.http.RequestInfo.isXbox360AlbumArtRequest(request);
        if (isHDPIVideoThumbnail || path.startsWith(Thumbnails.EXTERNAL_CONTENT_URI.getPath())
				|| path.startsWith(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI.getPath())) {
            if(AppUtils.isQOrLater()) {
                Uri collectionURI;
                if(path.startsWith(Thumbnails.EXTERNAL_CONTENT_URI.getPath())) {
                    collectionURI = Media.EXTERNAL_CONTENT_URI;
                } else {
                    collectionURI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                }

                Uri originalUri = collectionURI.buildUpon().appendPath(app.audio.CommonUtils.fileNameOf(id)).build();
                Bitmap bitmap;
                try {
                    bitmap = _contentResolver.loadThumbnail(originalUri, new Size(2048, 2048), null);
                } catch (IOException e) {
                    if(!org.jupnp.http.RequestInfo.isPS3Request(request)) {
                        throw e;
                    }
                    JettyUtils.handleGetContentFeaturesHeader(request, response, DLNAProfiles.PNG_TN.getContentFormat());
                    return createDrawableInputStreamResource(path, request, response, R.drawable.nocover192);
                }
                return makeBitmapResource(request, response, path, bitmap);
            }

            Uri tnUri;
            if(isHDPIVideoThumbnail) {
                tnUri  = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
                uri = tnUri.buildUpon().appendPath(app.audio.CommonUtils.fileNameOf(id)).build();
            } else if (path.startsWith(Thumbnails.EXTERNAL_CONTENT_URI.getPath())) {
                tnUri = Thumbnails.EXTERNAL_CONTENT_URI;
            } else {
                tnUri = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
            }

            String column_id = tnUri == MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI ? "video_id" : "image_id";

            int originId = Integer.parseInt(app.audio.CommonUtils.fileNameOf(uri.getPath()));

            String selection = column_id + " = " + originId + " AND kind = " + Thumbnails.MINI_KIND;

            Cursor c = _contentResolver.query(tnUri, new String[] { MediaColumns.DATA }, selection, null, null);
            try {
                AppUtils.checkCursor(c);
            } catch (Exception e) {
                // thumbnail not in the database yet: have it generated, then query again
                Bitmap bm = tnUri == MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI ? MediaStore.Video.Thumbnails.getThumbnail(_contentResolver, originId, Thumbnails.MINI_KIND, new BitmapFactory.Options()) : Thumbnails.getThumbnail(_contentResolver, originId, Thumbnails.MINI_KIND, new BitmapFactory.Options());
                if (bm != null)
                    bm.recycle();

                c = _contentResolver.query(tnUri, new String[] { MediaColumns.DATA }, selection, null, null);
                AppUtils.checkCursor(c);
            }

            String filename = c.getString(0);
            c.close();
            if (filename == null) {
                if(!org.jupnp.http.RequestInfo.isPS3Request(request)) {
                    throw new Exception("no file associated to "+uri);
                }
                JettyUtils.handleGetContentFeaturesHeader(request, response, DLNAProfiles.PNG_TN.getContentFormat());
                return createDrawableInputStreamResource(path, request, response, R.drawable.nocover192);
            }
            String mimeType = app.audio.MimeTypeUtils.getMimeType(filename);
            if (mimeType == null) {
                mimeType = DLNAProfiles.JPEG_TN.getContentFormat();
            }

            JettyUtils.handleGetContentFeaturesHeader(request, response, mimeType);
            return new MimeTypeFileResource(filename, mimeType);
        }

		String filename = decodeFilenameURLPath(path);

		if (FileUtils.isContentUriString(filename)) {
			String m_mimeType = app.audio.MimeTypeUtils.getMimeType(filename);
			if (m_mimeType == null)
				throw new Exception("no extension found: " + filename);
			String fileName = app.audio.CommonUtils.baseName(filename);
			String mimeType = _mediaServer.getClientMimeType(request, m_mimeType);
			Uri documentUri = Uri.parse(fileName);
			InputStream in = _context.getContentResolver().openInputStream(documentUri);

			long fileSize = -1;
			Cursor cursor = _context.getContentResolver().query(documentUri, null, null, null, null);
			if (!AppUtils.isCursorEmpty(cursor)) {
				try {
					fileSize = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
					log.info(String.format(Locale.ROOT, "got size from cursor: %d", fileSize));
				} catch (Exception e) {
					log.warning(org.seamless.util.Exceptions.getMessage(e));
				} finally {
					cursor.close();
				}
			}

			if (fileSize <= 0) {
				fileSize = in.available();
				if (fileSize == 0)
					fileSize = -1;
				else
					log.info(String.format(Locale.ROOT, "got size from input stream: %d", fileSize));
			}

			JettyUtils.handleGetContentFeaturesHeader(request, response, mimeType);
			handleGetCaptionInfoSecHeader(request, response, null, mimeType);

			log.info(String.format(Locale.ROOT, "serving content uri: %s, size: %d, mime: %s", fileName, fileSize, mimeType));

			return new InputStreamResource(fileName, in, fileSize, mimeType);
		}

		File file = new File(filename);

		if (file.exists()) {
			String mimeType = app.audio.MimeTypeUtils.getMimeType(file.getName());
			if (mimeType == null) {
				christophedelory.playlist.SpecificPlaylistProvider e = christophedelory.playlist.SpecificPlaylistFactory.getInstance().findProviderByExtension(file.getName());
				if (e != null) {
					mimeType = e.getContentTypes()[0].getMimeTypes()[0];
					log.info(String.format("serving playlist file: %s, mime-type: %s", file, mimeType));
				}
			}

			if (mimeType == null) {
				try {
					app.audio.EmbeddedPicture picture = new app.audio.EmbeddedPicture(file);
					mimeType = picture.getMimeType();
				} catch (IOException e) {
					// ignore
				}
			}

			if (mimeType == null)
				throw new Exception("unrecognized mime-type");

			mimeType = _mediaServer.getClientMimeType(request, mimeType);

			JettyUtils.handleGetContentFeaturesHeader(request, response, mimeType);
			handleGetCaptionInfoSecHeader(request, response, file, mimeType);

			log.info("serving file: " + file);

			return getResourceFromFilename(request, file.getAbsolutePath(), mimeType);
		}

		if (path.startsWith("/thumbgen") || path.startsWith("/videothumbgen") || path.startsWith("/picasathumbgen") || path.startsWith("/urlthumbgen")) {
			Bitmap bitmap;

			if (path.startsWith("/thumbgen")) {
				filename = path.substring("/thumbgen".length());
				filename = decodeFilenameURLPath(filename);

				bitmap = BitmapUtils.decodeFileScaled(filename, 160);
				if (bitmap == null)
					throw new Exception("could not resize bitmap");
				
				bitmap = BitmapUtils.transformBitmap(bitmap, getJpegTransformationMatrix(filename));
			} else if (path.startsWith("/videothumbgen")) {
				filename = path.substring("/videothumbgen".length());
				filename = decodeFilenameURLPath(filename);

				String whereClause = String.format("%s = %s", MediaStore.Video.Media.DATA, DatabaseUtils.sqlEscapeString(filename));

				Cursor c = _contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoItemProjection, whereClause, null, null);
				AppUtils.checkCursor(c);
				long videoId = c.getLong(0);
				c.close();
				bitmap = MediaStore.Video.Thumbnails.getThumbnail(_contentResolver, videoId, Thumbnails.MINI_KIND, new BitmapFactory.Options());
			} else if (path.startsWith("/picasathumbgen")) {
				if (PICASA_CONTENT_URI == null)
					throw new Exception("no picasa authority (should not happen)");

				String subPath = path.substring("/picasathumbgen".length());

				Uri uriWithoutAuthority = PICASA_CONTENT_URI.buildUpon().path(subPath).build();

				bitmap = BitmapUtils.decodeUriScaled(_context, uriWithoutAuthority, 160, false);
			} else if (path.startsWith("/urlthumbgen")) {
				String urlString = path.substring("/urlthumbgen/".length());
				URI uri2 = new URI(urlString);
				BitmapDownloader bitmapDownloader = new BitmapDownloader(_context, BubbleUpnpApp.getInstance2().getHttpClient());
				bitmap = bitmapDownloader.download(uri2, 160);
			} else {
				throw new Exception("internal error generating bitmap");
			}
			return makeBitmapResource(request, response, path, bitmap);
		}

		if (PICASA_CONTENT_URI != null && path.startsWith(PICASA_CONTENT_URI.getPath())) {
			Uri picasaUri = uri.buildUpon().authority(PICASA_CONTENT_URI.getAuthority()).build();
			Cursor c = _contentResolver.query(picasaUri, new String[] { MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.SIZE }, null, null, null);
			AppUtils.checkCursor(c);
			String mimeType = c.getString(0);
			long size = c.getLong(1);
			c.close();
			JettyUtils.handleGetContentFeaturesHeader(request, response, mimeType);

			log.info(String.format(Locale.ROOT, "serving picasa image, size=%d : %s", size, picasaUri));

			InputStream in = _context.getContentResolver().openInputStream(picasaUri);

			return new InputStreamResource(path, in, size, mimeType);
		}

		Cursor c = _contentResolver.query(uri, new String[] { MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE }, null, null, null);
		AppUtils.checkCursor(c);
		filename = c.getString(0);
		String mimeType = getCursorMimeType(filename, c, 1);
		c.close();

		if (filename == null) {
			throw new Exception("no file associated to "+uri);
		}

		if (mimeType == null) {
			mimeType = app.audio.MimeTypeUtils.getMimeType(filename);
		}

		if (mimeType != null) {
			mimeType = _mediaServer.getClientMimeType(request, mimeType);
		}

		JettyUtils.handleGetContentFeaturesHeader(request, response, mimeType);

		File dataFile = new File(filename);

		handleGetCaptionInfoSecHeader(request, response, dataFile, mimeType);

		log.info(String.format("serving file: %s, mime-type: %s, exists: %s, canRead: %s", filename, mimeType, dataFile.exists(), dataFile.canRead()));

		return getResourceFromFilename(request, filename, mimeType);
	}

	public org.eclipse.jetty.util.resource.Resource getResourceFromFilename(javax.servlet.http.HttpServletRequest request, String filename, String mimeType) throws Exception {
		org.eclipse.jetty.util.resource.URLResource res = null;

		if (mimeType != null && app.audio.ImageFormats.isImageMimeType(mimeType)) {
			int maxWidth = 1280;
			String widthStr = request.getParameter("w");
			if (widthStr != null) {
				try {
					maxWidth = Integer.parseInt(widthStr);
				} catch (NumberFormatException e) {
					log.warning("invalid request parameter w=" + widthStr);
				}
			}
			res = getJpegRotateInputStreamResource(filename, maxWidth);
		}

		if (res == null) {
            if (org.jupnp.http.RequestInfo.isJRiverRequest(request)) {
                Watchdog.disablePermanently();
            }
			res = new MimeTypeFileResource(filename, mimeType);
		}

		return res;
	}

	public void invalidateCachedSearchQueries() {
		for (SearchQuery searchQuery : _searchQueries) {
			if (searchQuery instanceof CachedSearch) {
				CachedSearch cachedSearch = (CachedSearch) searchQuery;

				cachedSearch.invalidate();
			}
		}
	}

	boolean _externalStorageAvailable = false;

	public boolean isAvailable() {
		return _externalStorageAvailable;
	}

	public boolean isExcludedRemoteDir(File dir) {
		if (!org.jupnp.protocol.sync.ReceivingActionContext.isRemoteRequest())
			return false;
		
		return _excludedRemoteDirs.contains(dir);
	}

	public boolean isFSL() {
		return _isFSL;
	}

	protected boolean isNetworkAvailable() {
		return _context.getNetworkInfo() != null;
	}

}
