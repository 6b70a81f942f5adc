package com.evvera.android.bubbleupnp.mediaserver;

import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.evvera.android.bubbleupnp.AndroidUpnpService;
import com.evvera.android.bubbleupnp.mediaserver.AudioCastDirectory;
import com.evvera.android.bubbleupnp.BubbleUpnpApp;
import com.evvera.android.bubbleupnp.PlaylistUtils;
import com.evvera.android.bubbleupnp.mediaserver.prefs.AudioCastPrefsActivity;
import com.evvera.android.bubbleupnp.mediaserver.prefs.MediaServerPrefsActivity;
import com.evvera.android.bubbleupnp.mediaserver.prefs.MediaServerRemoteBrowsingPrefsActivity;
import com.evvera.android.bubbleupnp.mediaserver.servlet.InputStreamResource;
import com.evvera.android.utils.AppUtils;
import com.evvera.qobuz.QobuzClient;
import com.evvera.tidal.TidalClient;
import com.evvera.upnp.servlets.JettyUtils;
import com.real1.bebin2tv.R;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import app.audio.BitFlags;

import javax.servlet.http.HttpServletResponse;
import org.jupnp.support.model.BrowseResult;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.DescMeta;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.container.MusicAlbum;
import org.jupnp.support.model.container.PlaylistContainer;
import org.jupnp.support.model.dlna.DLNAProfiles;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import retrofit.RetrofitError;

import org.apache.commons.lang3.StringUtils;
import org.jupnp.support.contentdirectory.AbstractContentDirectoryService;

public class ContentDirectoryServiceImpl extends AbstractContentDirectoryService {
	private static final Logger log = Logger.getLogger(ContentDirectoryServiceImpl.class.getName());

	protected int _contentFlags = 130952;
	private boolean _isAlbumArtistColumnSupported = false;
	ConcurrentHashMap<String, ContainerHandler> _containerHandlers = new ConcurrentHashMap<>();
	Map<String, ContainerHandler> _searchContainerHandlers = new HashMap<>();
	Map<String, String> _shortenPaths = new HashMap<>();
	protected final AndroidUpnpService _context;
	protected final ContentResolver _contentResolver;
	DocumentBuilderFactory _docBuilderFactory;

	class CloudSearchTask implements Callable<List<DIDLObject>> {
		private final String containerId;
		private final String query;
		private final AudioCastDirectory.ItemFilter filter;

		CloudSearchTask(String containerId, String query, AudioCastDirectory.ItemFilter filter) {
			this.containerId = containerId;
			this.query = query;
			this.filter = filter;
		}

		@Override
		public List<DIDLObject> call() {
			ContainerHandler handler = getContainerHandler(containerId);
			return doCloudSearch(handler, query, filter);
		}

		public String getContainerId() {
			return containerId;
		}
	}

	interface QobuzSearchFunction {
		List<DIDLObject> search(QobuzContainerHandler handler, String query) throws Exception;
	}

	interface TidalSearchFunction {
		List<DIDLObject> search(TidalContainerHandler handler, String query) throws Exception;
	}

	class PlaylistsHandler extends ContainerHandler {
		PlaylistsHandler(String id) {
			super(id);
		}

		@Override
		public List<DIDLObject> browse2(SortCriterion[] order) throws Exception {
			if (org.jupnp.protocol.sync.ReceivingActionContext.isRemoteRequest() && !MediaServerRemoteBrowsingPrefsActivity.isSavedPlaylistsRemoteEnabled(BubbleUpnpApp.getInstance2()))
				return genRemoteBrowsingDisabledErrorMessageItem(containerId, R.string.saved_playlists);

			List<DIDLObject> items = new ArrayList<DIDLObject>();
			for(String name: PlaylistUtils.getFilteredPlaylistNames(null)) {
				PlaylistContainer cntr = new PlaylistContainer(containerId + "/" + name, containerId, name, _mediaServer.getLocalDevice().getDetails().getFriendlyName(), null);
				addContainer(items, cntr, new PlaylistItemsContainerHandler(cntr.getId(), name));
			}
			return items;
		}
	}

	/**
	 * Albums list headed by an "[All albums]" container listing every album sorted by creator.
	 */
	class AlbumsWithAllAlbumsHandler extends AlbumContainerHandler {
		public AlbumsWithAllAlbumsHandler(String id) {
			super(id);
		}

		@Override
		public List<DIDLObject> browse2(SortCriterion[] order) throws Exception {
			List<DIDLObject> items = super.browse2(order);
			Container container = new Container(containerId + "/AllAlbums", containerId,
					String.format("[%s]", BubbleUpnpApp.getInstance2().getString(R.string.all_allbums)), null,
					CONTAINER_CLASS, null);
			addContainer(items, container, new AlbumsHandler(container.getId()) {
				@Override
				public List<DIDLObject> browse2(SortCriterion[] order) throws Exception {
					List albums = super.browse2(order);
					Collections.sort(albums, DIDLOBJECT_CREATOR_COLLATOR);
					return albums;
				}
			});
			items.add(0, container);
			return items;
		}
	}

	protected class CachingHandler extends ContainerHandler {
		List<DIDLObject> cachedItems;
		ContainerHandler source;
		int cacheTimeMs;

		public CachingHandler(ContainerHandler source) {
			this(source, 60000);
		}

		public CachingHandler(ContainerHandler source, int cacheTimeMs) {
			super(source.getId2());
			this.source = source;
			this.cacheTimeMs = cacheTimeMs;
		}

		@Override
		public synchronized List<DIDLObject> browse2(SortCriterion[] order) throws Exception {
			if (cachedItems == null) {
				cachedItems = source.browse2(order);
				if (cacheTimeMs > 0)
					_handler.postDelayed(this::clearCache, cacheTimeMs);
			}
			return cachedItems;
		}

		public synchronized void clearCache() {
			cachedItems = null;
		}
	}

	public static abstract class ContainerHandler {
		protected String containerId;

		public ContainerHandler() {}

		public ContainerHandler(String containerId) {this.containerId = containerId;}

		public int getContentFlag() {return -1;}

		public String getId2() { return containerId; }

		public abstract List<DIDLObject> browse2(SortCriterion[] order) throws Exception;

		public void setId(String id) {containerId = id;}

		protected boolean isAccessAllowed() {return !org.jupnp.protocol.sync.ReceivingActionContext.isRemoteRequest() || org.jupnp.protocol.sync.ReceivingActionContext.isAppClientRequest();}
	}

	public interface NodeFactory {
		ContainerHandler create(String id, String query);
	}

	class CloudSearchResult {
		final String handlerId;
		final List<DIDLObject> items;

		CloudSearchResult(String handlerId, List<DIDLObject> items) {
			this.handlerId = handlerId;
			this.items = items;
		}
	}

	private void checkAlbumArtistColumnSupport() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
		if (prefs.contains("album_artist_column_supported")) {
			_isAlbumArtistColumnSupported = prefs.getBoolean("album_artist_column_supported", false);
			log.info(String.format("Album Artist column supported: %s", _isAlbumArtistColumnSupported));
			return;
		}
		try {
			long start = SystemClock.uptimeMillis();
			Cursor cursor = _contentResolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null, null, null, null);
			AppUtils.checkCursor(cursor);
			_isAlbumArtistColumnSupported = cursor.getColumnIndex("album_artist") != -1;
			cursor.close();
			long elapsed = SystemClock.uptimeMillis() - start;
			log.info(String.format(Locale.ROOT, "Album Artist column supported: %s, request took %dms",
					_isAlbumArtistColumnSupported, elapsed));
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("album_artist_column_supported", _isAlbumArtistColumnSupported);
			editor.commit();
		} catch (Exception e) {
			log.warning("request failed: " + e);
		}
	}

	private BrowseResult checkAllowedRemoteClient(String objectId) throws Exception {
		org.jupnp.model.message.control.RemoteActionRequestMessage remoteClient = org.jupnp.protocol.sync.ReceivingActionContext.getRequestMessage();
		if (remoteClient == null) {
			return null;
		}
		String errorMessage;
		if (MediaServerPrefsActivity.isRemoteBrowsingEnabled(_context)) {
			String allowedAddresses = MediaServerPrefsActivity.getRemoteBrowsingAllowedIps(_context);
			if (!StringUtils.isEmpty(allowedAddresses) && !allowedAddresses.contains(remoteClient.getRemoteHostAddress())) {
				errorMessage = _context.getString(R.string.ip_address_not_allowed_to_browse);
			} else {
				errorMessage = null;
			}
		} else {
			errorMessage = _context.getString(R.string.remote_browsing_disabled_global, Build.MODEL,
					AudioCastDirectory.buildPrefsPath(BubbleUpnpApp.getInstance2().getString(R.string.local_and_cloud),
					BubbleUpnpApp.getInstance2().getString(R.string.configure_media_allowed_for_remote_browsing)));
		}
		if (errorMessage == null) {
			return null;
		}
		log.info("checkAllowedRemoteClient: " + errorMessage);
		DIDLContent content = new DIDLContent();
		for (DIDLObject object : genErrorMessageItem("0", errorMessage, objectId)) {
			content.addObject(object);
		}
		String didl = new org.jupnp.support.contentdirectory.DIDLParser().generate(content);
		return new BrowseResult(didl, content.getCount(), content.getCount());
	}

	private InputStreamResource createDrawableInputStreamResource(String path, javax.servlet.http.HttpServletRequest request, HttpServletResponse response, int resId)
			throws IOException {
		AssetFileDescriptor descriptor = _context.getResources().openRawResourceFd(resId);
		DLNAProfiles profile = DLNAProfiles.PNG_TN;
		JettyUtils.handleGetContentFeaturesHeader(request, response, profile.getContentFormat());
		return new InputStreamResource(path, descriptor.createInputStream(), descriptor.getLength(),
				profile.getContentFormat());
	}

	private InputStreamResource createEmptyInputStreamResource(String path, String contentType, javax.servlet.http.HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		org.apache.commons.io.input.NullInputStream stream = new org.apache.commons.io.input.NullInputStream(10000L);
		JettyUtils.handleGetContentFeaturesHeader(request, response, contentType);
		return new InputStreamResource(path, stream, stream.getSize(), contentType);
	}

	private DescMeta<Document> createMSDescMeta(String id, String name, String value) throws Exception {
		Document document = _docBuilderFactory.newDocumentBuilder().newDocument();
		Element wrapper = document.createElementNS("urn:fourthline-org:cling:support:content-directory-desc-1-0",
				"desc-wrapper");
		document.appendChild(wrapper);
		Element element = document.createElementNS("urn:schemas-microsoft-com:WMPNSS-1-0/", "microsoft:" + name);
		element.setTextContent(value);
		wrapper.appendChild(element);
		return new DescMeta<>(id, null, URI.create("urn:schemas-microsoft-com:WMPNSS-1-0/"), document);
	}

	private void createSonosContainerHandlers() {
		_containerHandlers.put("1", new SonosContainerHandler("1"));
	}

	private void createXbox360ContainerHandlers() {
		_containerHandlers.remove("4");
		_containerHandlers.remove("5");
		_containerHandlers.remove("6");
		_containerHandlers.remove("7");
		_containerHandlers.remove("F");
		_containerHandlers.remove("15");
		_containerHandlers.remove("16");
		CompositeContainerHandler musicHandler = new CompositeContainerHandler("7") {
			@Override
			public List<DIDLObject> browse2(SortCriterion[] order) throws Exception {
				if (!MediaServerRemoteBrowsingPrefsActivity.isMusicRemoteEnabled(BubbleUpnpApp.getInstance2()))
					return genRemoteBrowsingDisabledErrorMessageItem(containerId, R.string.music);
				return super.browse2(order);
			}
		};
		if (BitFlags.isBitSet(_contentFlags, 4096) && AudioCastPrefsActivity.isAudioCastSupported()
				&& MediaServerRemoteBrowsingPrefsActivity.isAudioCastRemoteEnabled(BubbleUpnpApp.getInstance2())) {
			musicHandler.addHandler(new ContainerHandler(null) {
				@Override
				public List<DIDLObject> browse2(SortCriterion[] order) throws Exception {
					List<DIDLObject> items = new ArrayList<>();
					MusicAlbum album = new MusicAlbum("Audio Cast", containerId,
							String.format("[%s]", _context.getString(R.string.audio_cast)), null, null);
					addContainer(items, album, new AudioCastHandler(album.getId(), ContentDirectoryServiceImpl.this));
					return items;
				}
			});
		}
		if (BitFlags.isBitSet(_contentFlags, 2048)) {
			_containerHandlers.put("4",
					new AudioTracksContainerHandler(this, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.getPath()));
			_containerHandlers.put("5",
					new GenresContainerHandler(this, MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI.getPath()));
			_containerHandlers.put("6",
					new ArtistsContainerHandler(this, MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI.getPath()));
			musicHandler.addHandler(new AlbumsHandler(null));
			_containerHandlers.put("15",
					new VideosContainerHandler(this, "15", MediaStore.Video.Media.EXTERNAL_CONTENT_URI));
			_containerHandlers.put("16",
					new ImagesContainerHandler(this, "16", MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
		}
		if (!musicHandler.isEmpty()) {
			_containerHandlers.put("7", musicHandler);
		}
		CompositeContainerHandler playlistsHandler = new CompositeContainerHandler("F");
		playlistsHandler.addHandler(new AudioPlaylistsHandler(this, null));
		playlistsHandler.addHandler(new PlaylistsHandler(null));
		_containerHandlers.put("F", playlistsHandler);
	}

	// "/shorten/" paths map to a stored full path, "/b64/" paths carry the file path base64-encoded
	private String decodeFilenameURLPath(String path) throws IOException {
		if (path.startsWith("/shorten/")) {
			String fullPath = _shortenPaths.get(path);
			if (fullPath == null) {
				throw new IOException("invalid shorten path: " + path);
			}
			log.info(String.format("mapped %s => %s", path, fullPath));
			path = fullPath;
		}
		if (!path.startsWith("/b64/")) {
			return path;
		}
		return new String(net.iharder.Base64.decode(app.audio.CommonUtils.withoutExtension(path.substring(5)), 16));
	}

	public static String decodeFilenameURLPathExternal(String path) {
		if (path != null && path.startsWith("/b64/")) {
			try {
				return new String(net.iharder.Base64.decode(app.audio.CommonUtils.withoutExtension(path.substring(5)), 16));
			} catch (IOException e) {
				return null;
			}
		}
		return null;
	}

	public static String decodeLocalMediaServerVideoURLPath(String urlString) {
		String filePath;
		Uri uri;
		Cursor cursor;
		try {
			URL url = new URL(urlString);
			if (!"127.0.0.1".equals(url.getHost())) {
				return null;
			}
			String path = url.getPath();
			filePath = decodeFilenameURLPathExternal(path);
			if (filePath != null || path == null || !path.startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.getPath())) {
				return filePath;
			}
			if (!AudioCastDirectory.canQueryMediaDataColumn()) {
				return null;
			}
			// map the served video path back to its MediaStore content uri
			Uri.Builder builder = new Uri.Builder();
			builder.scheme("content");
			builder.path(app.audio.CommonUtils.withoutExtension(path));
			builder.authority("media");
			uri = builder.build();
			cursor = BubbleUpnpApp.getInstance2().getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
		} catch (MalformedURLException e) {
			return null;
		}
		try {
			AppUtils.checkCursor(cursor);
			filePath = cursor.getString(0);
			cursor.close();
			return filePath;
		} catch (Exception e) {
			log.warning("failed to get cursor for: " + uri);
			return filePath;
		}
	}

	private List<DIDLObject> doCloudSearch(ContainerHandler handler, String query, AudioCastDirectory.ItemFilter filter) {
		if (handler != null && BitFlags.isBitSet(_contentFlags, handler.getContentFlag()) && handler instanceof NodeFactory) {
			NodeFactory factory = (NodeFactory) handler;
			String searchId = String.format(Locale.ROOT, "%s/search/%s", handler.getId2(), query);
			ContainerHandler searchHandler = _searchContainerHandlers.get(searchId);
			if (searchHandler == null) {
				searchHandler = new CachingHandler(factory.create(searchId, query));
				_searchContainerHandlers.put(searchId, searchHandler);
			} else {
				log.info(String.format("doCloudSearch: %s: use search cache", handler.getId2()));
			}
			try {
				List<DIDLObject> items = searchHandler.browse2(null);
				if (items.size() != 1 || !items.get(0).getId().endsWith("/error_message")) {
					List<DIDLObject> filtered = new ArrayList<>(items);
					for (int i = filtered.size() - 1; i >= 0; i--) {
						if (!filter.matches(filtered.get(i), query)) {
							filtered.remove(i);
						}
					}
					return filtered;
				}
			} catch (Exception e) {
				org.seamless.util.Exceptions.restoreInterrupt(e);
				log.warning(String.format("doCloudSearch: %s: search failed: %s", handler.getId2(), e));
			}
			return Collections.emptyList();
		}
		return Collections.emptyList();
	}

	private synchronized List<CloudSearchResult> doCloudSearch(String query, AudioCastDirectory.ItemFilter filter) throws InterruptedException {
		List<CloudSearchResult> results = new ArrayList<>();
		List<String> containerIds = Arrays.asList("gdrive://root", "skydrive://", "db://", "box://0");
		ExecutorService service = Executors.newFixedThreadPool(containerIds.size(),
				new com.google.android.gms.common.util.concurrent.NamedThreadFactory(String.format("CloudSearch-%s", query)));
		try {
			List<CloudSearchTask> tasks = new ArrayList<>();
			for (String containerId : containerIds) {
				tasks.add(new CloudSearchTask(containerId, query, filter));
			}
			List<Future<List<DIDLObject>>> futures = service.invokeAll(tasks, 30L, TimeUnit.SECONDS);
			for (int i = 0; i < futures.size(); i++) {
				String containerId = tasks.get(i).getContainerId();
				Future<List<DIDLObject>> future = futures.get(i);
				if (future.isCancelled()) {
					log.warning(String.format("doCloudSearch: search result for %s cancelled", containerId));
				} else {
					try {
						results.add(new CloudSearchResult(containerId, future.get()));
					} catch (ExecutionException e) {
						log.warning(String.format("doCloudSearch: error getting search result for %s: %s", containerId, e));
					}
				}
			}
		} finally {
			service.shutdown();
		}
		return results;
	}

	private List<DIDLObject> doQobuzSearch(String query, QobuzSearchFunction searchFunction) {
		List<DIDLObject> items = new ArrayList<>();
		QobuzClient client = BubbleUpnpApp.getInstance2().getQobuzClient();
		QobuzContainerHandler handler = (QobuzContainerHandler) getContainerHandler("qobuz");
		if (handler != null && (client.hasUserAuthToken() || client.canLogin())) {
			if (!client.hasUserAuthToken()) {
				try {
					client.login();
				} catch (QobuzClient.QobuzNoStreamingRights | RuntimeException e) {
					return items;
				}
			}
			if (handler.isLoggedIn()) {
				try {
					items = searchFunction.search(handler, query);
				} catch (Exception e) {
					log.warning(String.format("qobuz search: failed: %s", e));
				}
			}
		}
		return items;
	}

	private List<DIDLObject> doTidalSearch(String query, TidalSearchFunction searchFunction) {
		List<DIDLObject> items = new ArrayList<>();
		TidalClient client = BubbleUpnpApp.getInstance2().getTidalClient();
		TidalContainerHandler handler = (TidalContainerHandler) getContainerHandler("tidal");
		if (handler != null && (client.hasSession() || client.canLogin())) {
			if (!client.hasSession()) {
				try {
					client.login();
				} catch (RetrofitError e) {
					return items;
				}
			}
			if (handler.isLoggedIn()) {
				try {
					items = searchFunction.search(handler, query);
				} catch (Exception e) {
					log.warning(String.format("TIDAL search: failed: %s", e));
				}
			}
		}
		return items;
	}
}
