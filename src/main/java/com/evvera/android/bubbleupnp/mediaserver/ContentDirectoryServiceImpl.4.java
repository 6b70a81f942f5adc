package com.evvera.android.bubbleupnp.mediaserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import com.evvera.android.bubbleupnp.BubbleUpnpApp;
import com.evvera.android.bubbleupnp.AppUtils;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.DIDLUtils;
import com.real1.bebin2tv.R;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import app.audio.CommonUtils;
import app.audio.MimeTypeUtils;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.DescMeta;
import org.jupnp.support.model.PersonWithRole;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.container.PlaylistContainer;
import org.jupnp.support.model.dlna.DLNAProfiles;
import org.jupnp.support.model.item.MusicTrack;
import org.jupnp.support.model.item.VideoItem;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import org.apache.commons.lang3.StringUtils;
import org.jupnp.support.contentdirectory.AbstractContentDirectoryService;

public class ContentDirectoryServiceImpl extends AbstractContentDirectoryService {
	public static final DIDLObject.Class CONTAINER_CLASS = new DIDLObject.Class("object.container");
	protected String _externalStorageRoot;
	ConcurrentHashMap<String, ContainerHandler> _containerHandlers = new ConcurrentHashMap<String, ContainerHandler>();

	DocumentBuilderFactory _docBuilderFactory;

	private static final Logger log = Logger.getLogger(ContentDirectoryServiceImpl.class.getName());

	public static abstract class ContainerHandler {
		protected String containerId;

		public ContainerHandler() {
		}

		public ContainerHandler(String containerID) {
			this.containerId = containerID;
		}

		public abstract List<DIDLObject> browse2(SortCriterion[] sort) throws Exception;

		public int getChildCount() {
			// -1 marks the child count as unknown unless a subclass overrides this.
			return -1;
		}

		public String getId2() {
			return containerId;
		}

		public void setId(String id) {
			this.containerId = id;
		}

		protected boolean isAccessAllowed() {
			return !org.jupnp.protocol.sync.ReceivingActionContext.isRemoteRequest() || org.jupnp.protocol.sync.ReceivingActionContext.isAppClientRequest();
		}
	}

	// Keeps the browse result of another handler for a while, then drops it.
	protected class CachingHandler extends ContainerHandler {

		ContainerHandler source;
		List<DIDLObject> cachedItems;
		int cacheTimeMs;

		public CachingHandler(ContainerHandler source) {
			// The default cache lifetime is 60000 ms, one minute.
			this(source, 60000);
		}

		public CachingHandler(ContainerHandler source, int cacheTimeMs) {
			super(source.getId2());
			this.source = source;
			this.cacheTimeMs = cacheTimeMs;
		}

		/**
		 * The first call fills the cache and schedules one clear after cacheTimeMs. Later calls
		 * return that same list until the clear runs. The sort argument only affects the call that
		 * fills the cache.
		 */
		@Override
		public synchronized List<DIDLObject> browse2(SortCriterion[] sort) throws Exception {
			if (cachedItems == null) {
				cachedItems = source.browse2(sort);

				// A zero or negative time never schedules a clear, so the list stays cached until
				// clearCache is called.
				if (cacheTimeMs > 0) {
					_handler.postDelayed(this::clearCache, cacheTimeMs);
				}
			}
			return cachedItems;
		}

		public synchronized void clearCache() {
			cachedItems = null;
		}
	}

	Container addContainer(List<DIDLObject> parentContainer, String thisContainerID, String name,
			ContainerHandler handler, boolean noWarningIfEmpty) {
		// The child id is the parent id plus the lower-cased name, e.g. parent "0/music" and name
		// "Videos" give "0/music/videos". Locale.US keeps the case mapping the same whatever the
		// device locale.
		String id = thisContainerID + '/' + name.toLowerCase(Locale.US);
		Container container = new Container(id, thisContainerID, name, null, CONTAINER_CLASS, null);

		// The handler gets its id before the emptiness probe below, so a browse run here already
		// sees the final container id.
		handler.setId(container.getId());

		// With the flag set, the container is browsed once up front. It is left out, with null
		// returned and nothing registered, if it is empty or its browse throws. Without the flag
		// it is always added.
		if (noWarningIfEmpty) {
			try {
				if (handler.browse2(null).isEmpty()) {
					return null;
				}
			}
			catch (Exception e) {
				return null;
			}
		}

		addContainer(parentContainer, container, handler);

		return container;
	}
	
	protected void addContainer(List<DIDLObject> parentContainer, Container container, ContainerHandler handler) {
		parentContainer.add(container);
		addContainer(container, handler);
	}

	protected void addContainer(Container container, ContainerHandler handler) {
		if (handler == null) {
			return;
		}

		if (org.jupnp.protocol.sync.ReceivingActionContext.isRemoteRequest()) {
			// Only music and video containers are wrapped in a cache, and a handler that already
			// caches is not wrapped a second time.
			if (!(handler instanceof CachingHandler) && (MediaServerUtils.isMusicContainer(container) || MediaServerUtils.isVideoContainer(container))) {
				handler = new CachingHandler(handler);
			}
		}
		// Registering under an id that is already present replaces the earlier handler.
		_containerHandlers.put(container.getId(), handler);
	}

	public void addDIDLObjectFileCover(DIDLObject didlObject, File cover) throws Exception {
		if (cover == null) {
			return;
		}
		String mimeType = MimeTypeUtils.getMimeType(cover.getPath());
		if (mimeType == null) {
			return;
		}

		DLNAProfiles largeProfile;
		DLNAProfiles thumbProfile;

		// Only PNG and JPEG covers get album art. Any other MIME type, or one that cannot be
		// resolved, adds nothing.
		if (DLNAProfiles.PNG_TN.getContentFormat().equals(mimeType)) {
			thumbProfile = DLNAProfiles.PNG_TN;
			largeProfile = DLNAProfiles.PNG_LRG;
		} else if (DLNAProfiles.JPEG_TN.getContentFormat().equals(mimeType)) {
			thumbProfile = DLNAProfiles.JPEG_TN;
			largeProfile = DLNAProfiles.JPEG_LRG;
		} else {
			return;
		}

		String encodedFlePathName = encodeFilenameURLPath(cover.getPath());
		String muURL = makeStreamUrl(encodedFlePathName);
		// The thumbnail URL is the full-size path with a "/thumbgen" prefix, e.g. "/a/b.jpg"
		// becomes "/thumbgen/a/b.jpg" before makeStreamUrl.
		String thmURL = makeStreamUrl("/thumbgen" + encodedFlePathName);
		MediaServerUtils.addAlbumArtURI(didlObject, muURL, largeProfile);
		MediaServerUtils.addAlbumArtURI(didlObject, thmURL, thumbProfile);
	}

	/**
	 * Nothing is added when the storage root is unknown or the path has no parent.
	 */
	void addMSFolderPathMetadata(DIDLObject object, String path) {

		if (_externalStorageRoot == null) {
			return;
		}
		
		// With root "/storage/emulated/0" and path "/storage/emulated/0/Music/a.mp3", this leaves
		// "Music/a.mp3" once the leading slash is dropped. The parent folder is then taken from
		// that.
		if (path.startsWith(_externalStorageRoot)) {
			path = path.substring(_externalStorageRoot.length());
		}
		
		if (path.startsWith("/")) {
			path = path.substring(1);
		}

		path = CommonUtils.parentPath(path);
		
		if (path == null) {
			return;
		}

		path = StringUtils.replaceChars(path, '/', '\\');
		
		try {
			DescMeta<Document> descMeta = createMSDescMeta("folderPath", "folderPath", path);
			object.addDescMetadata(descMeta);
		} catch (Exception e) {
			log.warning("cannot create Desc Meta: " + e);
			return;
		}
	}


	protected void addMusicContainers(List<DIDLObject> parentContainer, String thisContainerID) {
		Container cont;
		String name;
		String id;

		name = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI.getPath();
		String name_albums = BubbleUpnpApp.getInstance2().getString(R.string.albums);
		cont = new Container(name, thisContainerID, name_albums, null, CONTAINER_CLASS, null);
		addRequiresReadExternaStoragePermissionMetadata(cont);
		addContainer(parentContainer, cont, new AlbumsHandler(cont.getId()));

		// When this check passes, only the Albums container is added and the other music
		// containers are skipped.
		if (org.jupnp.protocol.sync.ReceivingActionContext.isSameDeviceRequest()) {
			return;
		}

		name = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI.getPath() + "/va";
		String name_various_artists_albums = BubbleUpnpApp.getInstance2().getString(R.string.various_artists_albums);
		cont = new Container(name, thisContainerID, name_various_artists_albums, null, CONTAINER_CLASS, null);
		id = cont.getId();
		AlbumsHandler albumsHandler = new AlbumsHandler(id);
		albumsHandler.setVariousArtists(true);
		addRequiresReadExternaStoragePermissionMetadata(cont);
		addContainer(parentContainer, cont, albumsHandler);

		name = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI.getPath();
		String name_artists = BubbleUpnpApp.getInstance2().getString(R.string.artists);
		cont = new Container(name, thisContainerID, name_artists, null, CONTAINER_CLASS, null);
		addRequiresReadExternaStoragePermissionMetadata(cont);
		addContainer(parentContainer, cont, new AllAlbumsHandler(cont.getId()));

		name = thisContainerID + "/composers";
		String name_composers = BubbleUpnpApp.getInstance2().getString(R.string.composers);
		cont = new Container(name, thisContainerID, name_composers, null, CONTAINER_CLASS, null);
		addRequiresReadExternaStoragePermissionMetadata(cont);
		addContainer(parentContainer, cont, new ComposersBrowser(cont.getId()));

		name = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI.getPath();
		String name_genres = BubbleUpnpApp.getInstance2().getString(R.string.genres);
		cont = new Container(name, thisContainerID, name_genres, null, CONTAINER_CLASS, null);
		addRequiresReadExternaStoragePermissionMetadata(cont);
		addContainer(parentContainer, cont, new GenresBrowser(cont.getId()));

		name = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI.getPath();
		String name_playlists = BubbleUpnpApp.getInstance2().getString(R.string.playlists);
		cont = new Container(name, thisContainerID, name_playlists, null, CONTAINER_CLASS, null);
		addRequiresReadExternaStoragePermissionMetadata(cont);
		addContainer(parentContainer, cont, new PlaylistHandler(cont.getId()));

		name = thisContainerID + "/all_tracks";
		String name_all_tracks = BubbleUpnpApp.getInstance2().getString(R.string.all_tracks);
		cont = new Container(name, thisContainerID, name_all_tracks, null, CONTAINER_CLASS, null);
		addRequiresReadExternaStoragePermissionMetadata(cont);
		ContainerHandler tr = new AudioContainerHandler(cont.getId());
		addContainer(parentContainer, cont, tr);
	}

	public void addMusicMetadata(List<MusicTrack> list, String artUri) {
		// The list must not be empty. Album-level metadata is read from the first track's resource
		// only and applied to every track in the list.
		MusicTrack mu1 = list.get(0);
		MetadataExtractor mmr = AppUtils.createDefaultServerHandler();

		try {
			String uri = mu1.getFirstResource().getValue();

			try {
				mmr.setDataSource(uri, new HashMap<>());
			} catch (Exception e) {
				log.warning(String.format("cannot set data source '%s': %s", uri, e));
				// If the data source cannot be set, no track is changed.
				return;
			}

			String albumTitle = mmr.extractMetadata(1);
			String author = mmr.extractMetadata(13);
			// If the first author lookup returns null, a second key is tried.
			if (author == null) {
				author = mmr.extractMetadata(2);
			}

			String genre = mmr.extractMetadata(6);
			String dateStr = mmr.extractMetadata(8);

			for (MusicTrack mu : list) {
				if (!StringUtils.isEmpty(albumTitle)) {
					mu.setAlbum(albumTitle);
				}
				if (!StringUtils.isEmpty(author)) {
					mu.setCreator(author);
					mu.setArtists(new PersonWithRole[] { new PersonWithRole(author) });
				}

				if (!StringUtils.isEmpty(genre)) {
					mu.setGenres(new String[] { genre });
				}
				if (!StringUtils.isEmpty(dateStr)) {
					MediaServerUtils.setDate(mu, dateStr);
				}

				// The track number comes from each track's own title, not from the shared
				// metadata.
				Integer trackNumber = DIDLUtils.parseTrackNumber(mu.getTitle());
				if (trackNumber != null) {
					mu.setOriginalTrackNumber(trackNumber);
				}

				if (artUri != null) {
					MediaServerUtils.addAlbumArtURI(mu, artUri, null);
				}
			}
		} finally {
			// Runs in finally, so the extractor is also released on the early return above.
			mmr.release();
		}
	}

	protected void addObjectAlbumArtProperty(DIDLObject object, Uri con, long albumArt) {
		MediaServerUtils.addAlbumArtURI(object, makeStreamUrl(con, albumArt, ".jpg"), DLNAProfiles.JPEG_TN);
	}

	public void addObjectAlbumArtProperty(DIDLObject object, String drawableName, DLNAProfiles profile) {
		// Any failure while building the drawable URL is ignored, and the object is left without
		// art.
		try {
			String formatStr = "%s/%s";
			String thmURL = makeStreamUrl(String.format(formatStr, "/drawable", drawableName));

			MediaServerUtils.addAlbumArtURI(object, thmURL, profile);
		} catch (Exception e) {
		}
	}

	protected void addObjectAlbumArtPropertyWarningIcon(DIDLObject object) {
		String streamUrl = makeStreamUrl("/unavailable");
		MediaServerUtils.addAlbumArtURI(object, streamUrl, DLNAProfiles.PNG_TN);
	}

	/**
	 * Gain and peak are stored as text children of the desc wrapper, e.g. -6.5 becomes "-6.5". On
	 * any failure this is logged and no metadata is added.
	 */
	void addReplayGainMetadata(MusicTrack mup, double track_gain, double track_peak)
	{
	    try
		{
			DocumentBuilder documentBuilder = _docBuilderFactory.newDocumentBuilder();
			Document doc = documentBuilder.newDocument();
			Element descElement = doc.createElementNS("urn:fourthline-org:cling:support:content-directory-desc-1-0", "desc-wrapper");
			doc.appendChild(descElement);

			String ns = "urn:schemas-bubblesoftapps-com:BubbleUPnP/";
			DescMeta descMeta = new DescMeta(DIDLItem.ReplayGainMetadata.ID, null, URI.create(ns), doc);

			Element track_gain_element = doc.createElement("track_gain");
			track_gain_element.setTextContent(Double.toString(track_gain));
			descElement.appendChild(track_gain_element);

			Element track_peak_element = doc.createElement("track_peak");
			track_peak_element.setTextContent(Double.toString(track_peak));
			descElement.appendChild(track_peak_element);

			mup.addDescMetadata(descMeta);
		} catch (Exception e)
		{
			log.warning("cannot create Desc Meta: " + e);
			return;
		}
	}

	void addTidalMetadata(DIDLObject didl_object, boolean streaming_is_lossless_quality)
	{
	    try
		{
			DocumentBuilder documentBuilder = _docBuilderFactory.newDocumentBuilder();
			Document doc = documentBuilder.newDocument();
			Element descElement = doc.createElementNS("urn:fourthline-org:cling:support:content-directory-desc-1-0", "desc-wrapper");
			doc.appendChild(descElement);

			String ns = "urn:schemas-bubblesoftapps-com:BubbleUPnP/";
			DescMeta descMeta = new DescMeta(com.evvera.upnp.utils.didl.DIDLObject.TidalMetadata.serviceName, null, URI.create(ns), doc);

			Element track_gain_element = doc.createElement("master");
			// The flag is written as "true" or "false".
			track_gain_element.setTextContent(Boolean.toString(streaming_is_lossless_quality));
			descElement.appendChild(track_gain_element);

			didl_object.addDescMetadata(descMeta);
		} catch (Exception e)
		{
			log.warning("cannot create Desc Meta: " + e);
			return;
		}
	}

	public void addVideoItemSubtitle(VideoItem videoItem, File videoFile) {
		addVideoItemSubtitle(videoItem, videoFile, null);
	}

	public void addVideoItemSubtitle(VideoItem videoItem, File videoFile, File subtitleFile) {
		// With no subtitle file given, one resolved from the video file is used. If none resolves,
		// nothing is added.
		if (subtitleFile == null) {
			subtitleFile = AppUtils.resolveMediaFile(videoFile);

			if (subtitleFile == null) {
				return;
			}
		}

		String subURL;

		try {
			subURL = makeStreamUrl(subtitleFile);
			addVideoItemSubtitleURL(videoItem, subURL);
		} catch (IOException e) {
			log.warning("error adding subtitle: " + e);
		}
	}


	// Lists an artist's albums, headed by an entry holding all albums sorted by creator.
	class AllAlbumsHandler extends AlbumContainerHandler {
		public AllAlbumsHandler(String containerID) {
			super(containerID);
		}

		@Override
		public List<DIDLObject> browse2(SortCriterion[] sort) throws Exception {
			List<DIDLObject> rootContainer = super.browse2(sort);

			String name = BubbleUpnpApp.getInstance2().getString(R.string.all_allbums);
			// The entry is rebuilt and its handler registered again on every browse of this
			// container.
			Container allTracksContainer = new Container(containerId + "/AllAlbums", containerId,
					String.format("[%s]", name), null, CONTAINER_CLASS, null);

			addContainer(rootContainer, allTracksContainer,
					new AlbumsHandler(allTracksContainer.getId()) {
						@Override
						public List<DIDLObject> browse2(SortCriterion[] sort)
								throws Exception {
							List<DIDLObject> rootContainer = super.browse2(sort);
							// The all-albums list is sorted by creator after the base browse.
							Collections.sort(rootContainer,  ContentDirectoryServiceImpl.DIDLOBJECT_CREATOR_COLLATOR);
							return rootContainer;
						}
					});
			// The entry goes in at index 0, after registration, so it heads the list.
			rootContainer.add(0, allTracksContainer);

			return rootContainer;
		}
	}

	protected class AudioContainerHandler extends AudioCursorHandler {
		Uri uri;
		String selection;

		public AudioContainerHandler(String containerId) {
			this(containerId, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
		}

		public AudioContainerHandler(String containerId, Uri uri) {
			this(containerId, uri, null);
		}

		public AudioContainerHandler(String containerId, Uri uri,
				String selection) {
			super(containerId);
			this.uri = uri;
			this.selection = selection;
		}

		@Override
		protected Cursor queryCursor() {
			// A null selection returns every row of uri, sorted by title.
			return _contentResolver.query(uri, mediaItemProjection, selection,
					null, "title ASC");
		}
	}

	protected class PlaylistHandler extends AbstractMediaQueryBrowser {
		PlaylistHandler(String containerId) {
			super(containerId, PlaylistContainer.CLASS, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "name", null);
		}

		PlaylistHandler(String containerId, Uri uri) {
			super(containerId, PlaylistContainer.CLASS, uri, "name", null);
		}

		@Override
		protected ContainerHandler createChildBrowser(Container container, long id) {
			// Members of playlist id on the external volume. They are ordered by play_order below,
			// so the playlist's own order is kept rather than sorting by title.
			Uri contentUri = MediaStore.Audio.Playlists.Members.getContentUri("external", id);
			return new AudioContainerHandler(container.getId(), contentUri) {
				@Override
				protected Cursor queryCursor() {
					return _contentResolver.query(uri, playlistMediaItemProjection, selection, null,
							"play_order ASC");
				}
			};
		}
	}
}
