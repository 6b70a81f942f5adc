package com.evvera.android.bubbleupnp.mediaserver;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.Images;
import android.util.Log;
import com.evvera.android.bubbleupnp.AppUtils;
import com.evvera.android.bubbleupnp.BubbleUPnPBaseApplication;
import com.evvera.android.bubbleupnp.PlaylistUtils;
import com.evvera.android.bubbleupnp.mediaserver.prefs.FilesystemPrefsActivity;
import com.evvera.android.bubbleupnp.mediaserver.prefs.MediaServerRemoteBrowsingPrefsActivity;
import com.evvera.android.utils.FileUtils;
import com.real1.bebin2tv.R;
import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import app.audio.CollatorWrapper;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.container.PlaylistContainer;
import org.jupnp.support.model.container.StorageFolder;
import org.jupnp.support.model.item.AudioItem;

import org.jupnp.support.contentdirectory.AbstractContentDirectoryService;

public class ContentDirectoryServiceImpl extends AbstractContentDirectoryService {
	private static final Logger log = Logger.getLogger(ContentDirectoryServiceImpl.class.getName());
	static AppUtils.ItemFilter exactTitleFilter;
	static AppUtils.ItemFilter substringTitleFilter;

	class CloudSearchResult {
		final String handlerId;
		final List<DIDLObject> items;

		CloudSearchResult(String handlerId, List<DIDLObject> items) {
			super();
			this.handlerId = handlerId;
			this.items = items;
		}
	}

	/**
	 * This task runs the search for one container id with the given text and filter.
	 */
	class CloudSearchTask implements Callable<List<DIDLObject>> {

		private final String containerId;
		private final String query;
		private final AppUtils.ItemFilter filter;

		CloudSearchTask(String containerId, String query, AppUtils.ItemFilter filter) {
			this.containerId = containerId;
			this.query = query;
			this.filter = filter;
		}

		@Override
		public List<DIDLObject> call() {
			// The handler is looked up when the task runs, not when it is created. Callable lets
			// the search run on an executor and return its items.
			return doCloudSearch(getContainerHandler(containerId), query, filter);
		}

		public String getContainerId() {
			return containerId;
		}
	}

	class PlaylistsHandler extends ContainerHandler {

		PlaylistsHandler(String containerId) {
			super(containerId);
		}

		@Override
		public List<DIDLObject> browse2(SortCriterion[] orderBy) throws Exception {
			// When org.jupnp.protocol.sync.ReceivingActionContext.isRemoteRequest() is true and remote access to saved playlists is off, a single
			// error item replaces the list.
			if(org.jupnp.protocol.sync.ReceivingActionContext.isRemoteRequest()) {
				BubbleUPnPBaseApplication app = BubbleUPnPBaseApplication.getInstance2();
				if(!MediaServerRemoteBrowsingPrefsActivity.isSavedPlaylistsRemoteEnabled(app))
					return ContentDirectoryServiceImpl.this.genRemoteBrowsingDisabledErrorMessageItem(containerId, R.string.saved_playlists);
			}

			List<DIDLObject> servicedItems = new ArrayList<DIDLObject>();

			for (String name : PlaylistUtils.getFilteredPlaylistNames(null)) {

				// Each child id is the parent id, a slash and the playlist name, so the name has
				// to tell playlists apart.
				final Container container = new PlaylistContainer(containerId + "/" + name, containerId, name, _mediaServer.getDevice().getDetails().getFriendlyName(), null);
				ContentDirectoryServiceImpl.this.addContainer(servicedItems, container, new PlaylistItemsContainerHandler(container.getId(), name));
			}

			return servicedItems;
		}
	}

	class AllAlbumsHandler extends AlbumContainerHandler {

		public AllAlbumsHandler(String containerId) {
			super(containerId);
		}

		@Override
		public List<DIDLObject> browse2(SortCriterion[] orderBy) throws Exception {

			List<DIDLObject> servicedItems = super.browse2(orderBy);

			// just a "all albums" container

			final Container container = new Container(containerId + "/AllAlbums", containerId, String.format("[%s]", BubbleUPnPBaseApplication.getInstance2().getString(R.string.all_allbums)), null, ContentDirectoryServiceImpl.CONTAINER_CLASS, null);
			ContentDirectoryServiceImpl.this.addContainer(servicedItems, container, new AlbumsHandler(container.getId()) {

				@Override
				public List<DIDLObject> browse2(SortCriterion[] orderBy) throws Exception {
					List<DIDLObject> servicedItems = super.browse2(orderBy);
					// Inside "All albums" the entries are reordered by creator with
					// DIDLOBJECT_CREATOR_COLLATOR instead of keeping the order from super.browse2.
					Collections.sort(servicedItems, DIDLOBJECT_CREATOR_COLLATOR);
					return servicedItems;
				}
			});

			// The "[All albums]" entry is inserted after the albums are built so it is always
			// first in the list.
			servicedItems.add(0, container);

			return servicedItems;
		}
	}

	protected class AudioContainerHandler extends CursorContainerHandler {
		Uri uri;
		String selection;

		public AudioContainerHandler(String containerId) {
			this(containerId, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
		}

		public AudioContainerHandler(String containerId, Uri uri) {
			this(containerId, uri, null);
		}

		public AudioContainerHandler(String containerId, Uri uri, String selection) {
			super(containerId);
			this.uri = uri;
			this.selection = selection;
		}

		@Override
		protected Cursor openCursor() {
			// Every audio listing is sorted by title unless a subclass overrides this query.
			return _contentResolver.query(uri, mediaItemProjection, selection, null, "title ASC");
		}
	}

	protected class PlaylistHandler extends MediaStoreGroupHandler {

		PlaylistHandler(String containerId) {
			super(containerId, PlaylistContainer.CLASS, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "name", null);
		}

		PlaylistHandler(String containerId, Uri uri) {
			super(containerId, PlaylistContainer.CLASS, uri, "name", null);
		}

		@Override
		protected ContainerHandler getChildHandler(Container container, long playlistId) {
			Uri contentUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
			return new AudioContainerHandler(container.getId(), contentUri) {
				@Override
				protected Cursor openCursor() {
					// Playlist members are ordered by play_order to keep the playlist's own
					// sequence, not the title order the parent handler uses.
					return _contentResolver.query(uri, playlistMediaItemProjection, selection, null, "play_order ASC");
				}
			};
		}
	}

	protected class CachedSearch extends SearchQuery {
		int cacheMillis;
		String cachedSearchText;
		List<DIDLObject> cachedResults;
		SearchQuery delegate;
		String cachedContainerId;

		public CachedSearch(SearchQuery query) {
			// The default cache lifetime is 60000 ms, so a repeated identical search within one
			// minute skips the delegate.
			this(query, 60000);
		}

		public CachedSearch(SearchQuery query, int cacheMillis) {
			// The delegate's regex is reused, so this cache matches exactly the criteria its
			// delegate matches.
			super(query.regex);
			this.cacheMillis = cacheMillis;
			this.delegate = query;
		}

		@Override
		public String extractGroup(String containerId) {
			return delegate.extractGroup(containerId);
		}

		@Override
		public synchronized List<DIDLObject> browseItems(String containerId, String searchText, SortCriterion[] orderBy) throws Exception {

			// A cached list is reused only when the search text and the container id both match
			// the last miss. The sort order is not part of that check.
			if (cachedResults != null && searchText.equals(cachedSearchText) && containerId.equals(cachedContainerId)) {
				return cachedResults;
			}

			cachedResults = delegate.browseItems(containerId, searchText, orderBy);
			cachedSearchText = searchText;
			cachedContainerId = containerId;

			// Each miss gets its own single-thread scheduler. shutdown() still lets the
			// already-scheduled invalidate run by default, and the thread then ends instead of
			// lingering.
			ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(new com.google.android.gms.common.util.concurrent.NamedThreadFactory("CachedSearchQuery-invalidate"));
			scheduler.schedule(this::invalidate, cacheMillis, TimeUnit.MILLISECONDS);
			scheduler.shutdown();

			return cachedResults;
		}

		public synchronized void invalidate() {
			cachedResults = null;
			cachedSearchText = null;
			cachedContainerId = null;
		}
	}

	static interface TidalSearchCall {
		List<DIDLObject> search2(TidalRootContainer rootContainer, String query) throws Exception;
	}

	static interface QobuzSearchCall {
		List<DIDLObject> search3(QobuzContentProvider contentProvider, String query) throws Exception;
	}

	protected class ArtistSearch extends SearchQuery {
		public ArtistSearch() throws PatternSyntaxException {
			super("\\(upnp:class = \"object.container.person.musicArtist\" and dc:title contains \"(.*)\"\\)");
		}

		@Override
		public List<DIDLObject> browseItems(String containerId, String searchText, SortCriterion[] orderBy) throws Exception {
			// sqlEscapeString quotes the whole LIKE pattern and doubles single quotes. A % or _
			// typed by the user still acts as a LIKE wildcard, so "a_c" also matches "abc".
			String selection = String.format("%s LIKE %s", AudioColumns.ARTIST, DatabaseUtils.sqlEscapeString("%" + searchText + "%"));

			List<DIDLObject> servicedItems = new AlbumContainerHandler("0", selection).browse2(orderBy);

			List<DIDLObject> tidalServicedItems = doTidalSearch(searchText, TidalRootContainer::searchArtists);
			List<DIDLObject> qobuzServicedItems = doQobuzSearch(searchText, QobuzContentProvider::searchArtists);
			return presentSearchResults(servicedItems, tidalServicedItems, qobuzServicedItems, null);
		}
	}

	protected class AlbumArtistSearch extends SearchQuery {
		public AlbumArtistSearch() throws PatternSyntaxException {
			super("\\(upnp:class = \"object.container.album.musicAlbum\" and upnp:artist contains \"(.*)\"\\)");
		}

		@Override
		public List<DIDLObject> browseItems(String containerId, String searchText, SortCriterion[] orderBy) throws Exception {

			String selection = String.format("%s LIKE %s", AudioColumns.ARTIST, DatabaseUtils.sqlEscapeString("%" + searchText + "%"));

			List<DIDLObject> servicedItems = new AlbumsHandler("0", Audio.Albums.EXTERNAL_CONTENT_URI, selection).browse2(orderBy);

			List<DIDLObject> tidalServicedItems = doTidalSearch(searchText, new TidalSearchCall() {
				@Override
				public List<DIDLObject> search2(TidalRootContainer rootContainer, String query) throws Exception {
					return rootContainer.searchAlbums(query, false, true);
				}
			});

			List<DIDLObject> qobuzServicedItems = doQobuzSearch(searchText, new QobuzSearchCall() {
				@Override
				public List<DIDLObject> search3(QobuzContentProvider contentProvider, String query) throws Exception {
					return contentProvider.searchAlbums(query, false, true);
				}
			});

			return presentSearchResults(servicedItems, tidalServicedItems, qobuzServicedItems, null);
		}
	}

	protected class AlbumTitleSearch extends SearchQuery {
		public AlbumTitleSearch() throws PatternSyntaxException {
			super("\\(upnp:class = \"object.container.album.musicAlbum\" and dc:title contains \"(.*)\"\\)");
		}

		@Override
		public List<DIDLObject> browseItems(String containerId, String searchText, SortCriterion[] orderBy) throws Exception {

			String selection = String.format("%s LIKE %s", AudioColumns.ALBUM, DatabaseUtils.sqlEscapeString("%" + searchText + "%"));


			List<DIDLObject> servicedItems = new AlbumsHandler("0", Audio.Albums.EXTERNAL_CONTENT_URI, selection).browse2(orderBy);

			List<DIDLObject> tidalServicedItems = doTidalSearch(searchText, new TidalSearchCall() {
				@Override
				public List<DIDLObject> search2(TidalRootContainer rootContainer, String query) throws Exception {
					return rootContainer.searchAlbums(query, false, false);
				}
			});

			List<DIDLObject> qobuzServicedItems = doQobuzSearch(searchText, new QobuzSearchCall() {
				@Override
				public List<DIDLObject> search3(QobuzContentProvider contentProvider, String query) throws Exception {
					return contentProvider.searchAlbums(query, false, false);
				}
			});

			List<CloudSearchResult> cloudSearchResults = doCloudSearch(searchText, new AppUtils.ItemFilter() {
				@Override
				public boolean accept(DIDLObject object, String filterText) {
					// Only containers whose title contains the text are kept from cloud results,
					// which drops tracks with matching titles.
					return object instanceof Container && substringTitleFilter.accept(object, filterText);
				}
			});

			return presentSearchResults(servicedItems, tidalServicedItems, qobuzServicedItems, cloudSearchResults);
		}
	}

	static class ResultSection {
		public ResultSection(String title, List<DIDLObject> items) {
			this.title = title;
			this.items = items;
		}

		public boolean isEmpty2() {
			return items.isEmpty();
		}

		final String title;
		final List<DIDLObject> items;

		protected void addTo(List<DIDLObject> list) {
			// An empty section adds nothing, not even its separator, so no lone headings appear in
			// the results.
			if(isEmpty2())
				return;
			list.add(new SeparatorContainer("0", title));
			list.addAll(items);
		}
	}

	protected class ExactAlbumTitleSearch extends SearchQuery {


		public ExactAlbumTitleSearch() throws PatternSyntaxException {
			super("\\(upnp:class = \"object.container.album.musicAlbum\" and dc:title = \"(.*)\"\\)");
		}

		@Override
		public List<DIDLObject> browseItems(String containerId, String searchText, SortCriterion[] orderBy) throws Exception {

			// Equality is used rather than LIKE, so only an album whose stored name is exactly the
			// search text is returned.
			String selection = String.format("%s=%s", AudioColumns.ALBUM, DatabaseUtils.sqlEscapeString(searchText));

			List<DIDLObject> servicedItems = new AlbumsHandler("0", Audio.Albums.EXTERNAL_CONTENT_URI, selection).browse2(orderBy);

			List<DIDLObject> tidalServicedItems = doTidalSearch(searchText, new TidalSearchCall() {
				@Override
				public List<DIDLObject> search2(TidalRootContainer rootContainer, String query) throws Exception {
					return rootContainer.searchAlbums(query, true, false);
				}
			});

			List<DIDLObject> qobuzServicedItems = doQobuzSearch(searchText, new QobuzSearchCall() {
				@Override
				public List<DIDLObject> search3(QobuzContentProvider contentProvider, String query) throws Exception {
					return contentProvider.searchAlbums(query, true, false);
				}
			});

			List<CloudSearchResult> cloudSearchResults = doCloudSearch(searchText, new AppUtils.ItemFilter() {
				@Override
				public boolean accept(DIDLObject object, String filterText) {
					// This is the same as the substring search, but the container title must match
					// exactly.
					return object instanceof Container && exactTitleFilter.accept(object, filterText);
				}
			});

			return presentSearchResults(servicedItems, tidalServicedItems, qobuzServicedItems, cloudSearchResults);
		}
	}

	protected class AudioArtistSearch extends SearchQuery {
		public AudioArtistSearch() {
			// The regex has two groups, but extractGroup returns only group 1, the dc:creator
			// text. That text alone is used for the artist query.
			super("\\(upnp:class derivedfrom \"object.item.audioItem\" and \\(dc:creator contains \"(.*)\" or upnp:artist contains \"(.*)\"\\)\\)");
		}

		@Override
		public List<DIDLObject> browseItems(String containerId, String searchText, SortCriterion[] orderBy) throws Exception {
			String selection = String.format("%s LIKE %s", AudioColumns.ARTIST, DatabaseUtils.sqlEscapeString("%" + searchText + "%"));

			ContainerHandler browser = new AudioContainerHandler("0", Audio.Media.EXTERNAL_CONTENT_URI, selection);
			List<DIDLObject> servicedItems = browser.browse2(orderBy);

			List<DIDLObject> tidalServicedItems = doTidalSearch(searchText, TidalRootContainer::searchTracksByArtist);
			List<DIDLObject> qobuzServicedItems = doQobuzSearch(searchText, QobuzContentProvider::searchTracksByArtist);
			return presentSearchResults(servicedItems, tidalServicedItems, qobuzServicedItems, null);
		}
	}

	protected class AudioTitleSearch extends SearchQuery {
		public AudioTitleSearch() {
			super("\\(upnp:class derivedfrom \"object.item.audioItem\" and dc:title contains \"(.*)\"\\)");
		}

		@Override
		public List<DIDLObject> browseItems(String containerId, String searchText, SortCriterion[] orderBy) throws Exception {
			String selection = String.format("%s LIKE %s", AudioColumns.TITLE, DatabaseUtils.sqlEscapeString("%" + searchText + "%"));

			ContainerHandler browser = new AudioContainerHandler("0", Audio.Media.EXTERNAL_CONTENT_URI, selection);
			List<DIDLObject> servicedItems = browser.browse2(orderBy);

			List<DIDLObject> tidalServicedItems = doTidalSearch(searchText, TidalRootContainer::searchTracks2);

			List<DIDLObject> qobuzServicedItems = doQobuzSearch(searchText, QobuzContentProvider::searchTracks);

			List<CloudSearchResult> cloudSearchResults = doCloudSearch(searchText, new AppUtils.ItemFilter() {
				@Override
				public boolean accept(DIDLObject object, String filterText) {
					// Only audio items are kept here, so folders or albums with matching titles
					// are left out.
					return object instanceof AudioItem && substringTitleFilter.accept(object, filterText);
				}
			});

			return presentSearchResults(servicedItems, tidalServicedItems, qobuzServicedItems, cloudSearchResults);
		}
	}

	protected class AllTracksSearch extends SearchQuery {

		public AllTracksSearch(String regex) throws PatternSyntaxException {
			super(regex);
		}

		@Override
		public String extractGroup(String objectId) {
			// The regex string is compared literally rather than compiled. The empty string means
			// "matched, no search text", while null means no match.
			if (objectId.equals(regex))
				return "";

			return null;
		}

		@Override
		public List<DIDLObject> browseItems(String containerId, String searchText, SortCriterion[] orderBy) throws Exception {

			ContainerHandler browser = new AudioContainerHandler("0", Audio.Media.EXTERNAL_CONTENT_URI);
			return browser.browse2(orderBy);
		}
	}

	protected class RootFolderSearch extends SearchQuery {

		public RootFolderSearch(String regex) throws PatternSyntaxException {
			super(regex);
		}

		@Override
		public String extractGroup(String objectId) {
			// The object id must begin with the literal regex text. No pattern matching is done
			// here.
			if (objectId.startsWith(regex))
				return "";

			return null;
		}

		@Override
		public List<DIDLObject> browseItems(String containerId, String searchText, SortCriterion[] orderBy) throws Exception {

			ContainerHandler browser = new FolderHandler("0");

			return browser.browse2(orderBy);
		}
	}

	protected class ImageContainerSearch extends SearchQuery {

		public ImageContainerSearch(String regex) throws PatternSyntaxException {
			super(regex);
		}

		@Override
		public String extractGroup(String objectId) {
			if (objectId.startsWith(regex))
				return "";

			return null;
		}

		@Override
		public List<DIDLObject> browseItems(String containerId, String searchText, SortCriterion[] orderBy) throws Exception {
			List<DIDLObject> servicedItems = new ArrayList<DIDLObject>();

			Uri baseUri = Images.Media.EXTERNAL_CONTENT_URI;
			String pathPrefix = baseUri.getPath();

			ImageBucketsHandler browser = new ImageBucketsHandler(pathPrefix, baseUri);

			// Passing null requests no particular sort order.
			List<DIDLObject> children = browser.browse2(null);

			// The image buckets are flattened: each bucket's own items are added, not the bucket
			// containers. A bucket with no registered handler is logged and skipped.
			for (DIDLObject child : children) {
				ContainerHandler handler = getContainerHandler(child.getId());
				if (handler == null) {
					log.warning("cannot find container handler for id: " + child.getId());
					continue;
				}
				servicedItems.addAll(handler.browse2(null));
			}

			return servicedItems;
		}
	}

	protected class PlaylistSearch extends SearchQuery {

		public PlaylistSearch() throws PatternSyntaxException {
			super("upnp:class derivedfrom \"object.container.playlistContainer\"");
		}

		@Override
		public String extractGroup(String objectId) {
			if (objectId.startsWith(regex))
				return "";

			return null;
		}

		@Override
		public List<DIDLObject> browseItems(String containerId, String searchText, SortCriterion[] orderBy) throws Exception {
			MultiContainer multiContainer  = new MultiContainer(PlaylistSearch.class.getName());

			// Both playlist sources are merged into one result, so media store playlists and saved
			// playlists appear together.
			multiContainer.addContainer2(new PlaylistHandler(null));
			multiContainer.addContainer2(new PlaylistsHandler(null));
			return multiContainer.browse2(orderBy);
		}
	}

	// Matches a search criteria string against a regex; group 1 holds the search text
	protected abstract class SearchQuery {
		protected Pattern pattern;
		protected String regex;

		public SearchQuery(String regex) {
			this.regex = regex;
		}

		/**
		 * The pattern is compiled lazily on the first call. If compiling fails, pattern stays
		 * null, so every later call retries, logs and returns null.
		 */
		public String extractGroup(String criteria) {
			if (pattern == null) {
				try {
					pattern = Pattern.compile(regex);
				} catch (PatternSyntaxException ex) {
					log.warning(String.format("cannot compile pattern: %s: %s", regex, ex));
					return null;
				}
			}

			Matcher matcher = pattern.matcher(criteria);
			// find() allows extra text around the match, and the greedy (.*) keeps everything up
			// to the last quote. For example, `(... dc:title contains "Abbey Road")` yields "Abbey
			// Road". A null return means the criteria did not match.
			if (matcher.find() && matcher.groupCount() >= 1)
				return matcher.group(1);

			return null;
		}

		protected abstract List<DIDLObject> browseItems(String containerId, String searchText, SortCriterion[] orderBy) throws Exception;
	}

	private static class CreatorComparator implements Comparator<DIDLObject> {

		@Override
		public int compare(DIDLObject obj1, DIDLObject obj2) {
			String name1 = obj1.getCreator();
			String name2 = obj2.getCreator();

			// Objects without a creator sort after all named ones, and two unnamed ones compare
			// equal. For example, [B, null, A] sorts to [A, B, null].
			if (name1 != null && name2 == null)
				return -1;

			if (name1 == null && name2 == null)
				return 0;

			if (name1 == null && name2 != null)
				return 1;

			// The collator follows the device's default locale, so the order of names depends on
			// it.
			return Collator.getInstance().compare(name1, name2);
		}
	}

	static class TitleComparator implements Comparator<DIDLObject> {
		CollatorWrapper collator = new CollatorWrapper(Collator.getInstance());

		private TitleComparator() {}

		@Override
		public int compare(DIDLObject obj1, DIDLObject obj2) {

			// Titles go through the wrapped collator first. A NullPointerException whose stack
			// trace names RuleBasedCollator falls back to plain comparison, and any other
			// NullPointerException is rethrown unchanged.
			try {
				return collator.compare(obj1.getTitle(), obj2.getTitle());
			} catch (NullPointerException ex) {
				if (!Log.getStackTraceString(ex).contains("RuleBasedCollator"))
					throw ex;

				// In the fallback, a null title on either side counts as equal to anything.
				// Otherwise String.compareTo orders by UTF-16 code unit, so "Zebra" sorts before
				// "apple".
				if(obj1.getTitle() == null || obj2.getTitle() == null)
					return 0;
				return obj1.getTitle().compareTo(obj2.getTitle());
			}
		}
	}

	protected class SonosContainerHandler extends ContainerHandler {

		public SonosContainerHandler() {
			super("0");
		}

		public SonosContainerHandler(String id) {
			super(id);
		}

		private void addStorageFolder(List<DIDLObject> servicedItems, String pref, String pathSelectorPref) {

			String id = FilesystemPrefsActivity.getStringPref(pref);

			// An unset preference, given as an empty string, adds no folder. The preference value
			// must never be null because length() is called on it.
			if(id.length() == 0)
				return;

			final StorageFolder storageFolder = new StorageFolder(id, containerId, FilesystemPrefsActivity.getMountPointDisplayTitle(pathSelectorPref), null, null, null);

			ContentDirectoryServiceImpl.this.addRequiresReadExternaStoragePermissionMetadata(storageFolder);

			final Uri uri = Uri.parse(id);

			// A content URI is browsed through the storage access wrapper, and anything else is
			// treated as a filesystem path.
			ContainerHandler handler = FileUtils.isContentUri(uri)?
				new LocalFolderContainer(ContentDirectoryServiceImpl.this, storageFolder.getId(), androidx.documentfile.provider.DocumentFile.fromTreeUri(BubbleUPnPBaseApplication.getInstance2(), uri)): new FolderDirectoryContainer(ContentDirectoryServiceImpl.this, storageFolder.getId());

			ContentDirectoryServiceImpl.this.addContainer(servicedItems, storageFolder, handler);
		}
	}

	static class FileNameComparator implements Comparator<File> {
		CollatorWrapper collator = new CollatorWrapper(Collator.getInstance());

		@Override
		public int compare(File f1, File f2) {
			return collator.compare(f1.getName(), f2.getName());
		}
	}

	static class SeparatorContainer extends Container {
		public SeparatorContainer(String parentId, String title)
		{
			// The id is derived from the parent and the lower-cased title, for example parent "0"
			// and title "Tidal" give "separator/0/tidal". Locale.US keeps the case mapping the
			// same on every device locale.
			super("separator/" + parentId + "/" + title.toLowerCase(Locale.US), parentId, title, null, CONTAINER_CLASS, null);
		}
	}
}
