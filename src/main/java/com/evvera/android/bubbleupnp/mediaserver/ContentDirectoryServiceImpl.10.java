package com.evvera.android.bubbleupnp.mediaserver;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

import com.evvera.android.bubbleupnp.AndroidUpnpService;
import com.evvera.android.bubbleupnp.BubbleUpnpApp;
import com.evvera.android.bubbleupnp.PlaylistUtils;
import com.evvera.android.bubbleupnp.mediaserver.prefs.MediaServerRemoteBrowsingPrefsActivity;
import com.evvera.android.utils.AppUtils;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.DIDLLite;
import com.real1.bebin2tv.R;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.PatternSyntaxException;

import app.audio.MimeTypeUtils;
import app.upnp.dlna.DlnaProtocols;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.PersonWithRole;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.container.PlaylistContainer;
import org.jupnp.support.model.dlna.DLNAProtocolInfo;
import org.jupnp.support.model.item.MusicTrack;
import org.jupnp.support.model.item.VideoItem;

import org.apache.commons.lang3.StringUtils;
import org.jupnp.support.contentdirectory.AbstractContentDirectoryService;

public class ContentDirectoryServiceImpl extends AbstractContentDirectoryService {
    private static final Logger log = Logger.getLogger(ContentDirectoryServiceImpl.class.getName());
    public static final DIDLObject.Class CONTAINER_CLASS = new DIDLObject.Class("object.container");
    private static final String[] mediaItemProjection;
    private static final String[] videoItemProjection;
    public static final CreatorComparator DIDLOBJECT_CREATOR_COLLATOR;
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so this class must
     * be created on a thread that has one. Cache expiry callbacks run on that thread.
     */
    final Handler _handler = new Handler();
    protected boolean _isFSL = true;
    protected final AndroidUpnpService _context;
    protected final MediaServer _mediaServer;
    protected final ContentResolver _contentResolver;


    // searches all video items
    protected class RootFolderSearch extends SearchQuery {
        public RootFolderSearch(String pattern) throws PatternSyntaxException {
            super(pattern);
        }

        @Override
        public String extractGroup(String searchCriteria) {
            // Matching is by prefix of regex, not by regular expression. Null means no match, and
            // "" means a match with no extracted term.
            if (!searchCriteria.startsWith(regex))
                return null;
            return "";
        }

        @Override
        public List<DIDLObject> browseItems(String containerId, String search, SortCriterion[] orderby) throws Exception {
            // Every video item is listed under root id "0", whatever the container id or search
            // term.
            return new FolderHandler("0").browse2(orderby);
        }
    }


    protected class AllTracksSearch extends SearchQuery {
        public AllTracksSearch(String pattern) throws PatternSyntaxException {
            super(pattern);
        }

        @Override
        public String extractGroup(String searchCriteria) {
            // Unlike the prefix searches, this criterion must equal regex exactly.
            if (!searchCriteria.equals(regex))
                return null;
            return "";
        }

        @Override
        public List<DIDLObject> browseItems(String containerId, String search, SortCriterion[] orderby) throws Exception {
            return new AudioContainerHandler("0", MediaStore.Audio.Media.EXTERNAL_CONTENT_URI).browse2(orderby);
        }
    }

    protected class ImageContainerSearch extends SearchQuery {
        public ImageContainerSearch(String pattern) throws PatternSyntaxException {
            super(pattern);
        }

        @Override
        public String extractGroup(String searchCriteria) {
            if (!searchCriteria.startsWith(regex))
                return null;
            return "";
        }

        @Override
        public List<DIDLObject> browseItems(String containerId, String search, SortCriterion[] orderby) throws Exception {

            List<DIDLObject> items = new ArrayList<DIDLObject>();
            ContainerHandler ch = new ImageBucketsHandler(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPath(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

            // Buckets are listed first. Each bucket's images are then fetched through the handler
            // registered for its id, and the results are flattened into one list.
            List<DIDLObject> browsedItems = ch.browse2(null);

            // collect the images of every bucket
            for (DIDLObject item : browsedItems) {
                ch = getContainerHandler(item.getId());

                if (ch == null) {
                    log.warning("cannot find container handler for id: " + item.getId());
                }
                items.addAll(ch.browse2(null));
            }
            return items;
        }

    }

    protected class ArtistSearch extends SearchQuery {
        public ArtistSearch() throws PatternSyntaxException {
            // Group 1 captures the text after "contains", which is the artist search term.
            super("\\(upnp:class = \"object.container.person.musicArtist\" and dc:title contains \"(.*)\"\\)");
        }

        @Override
        public List<DIDLObject> browseItems(String containerId, String search, SortCriterion[] orderby) throws Exception {
            // sqlEscapeString quotes the term and escapes its quotes, but % and _ typed by the
            // user still act as LIKE wildcards. "ab" becomes ARTIST LIKE '%ab%'.
            String where = String.format("%s LIKE %s", MediaStore.Audio.Media.ARTIST, DatabaseUtils.sqlEscapeString("%" + search + "%"));
            List<DIDLObject> items = new AlbumContainerHandler("0", where).browse2(orderby);

            List<DIDLObject> tidalItems = doTidalSearch(search, TidalRootContainer::searchArtists);
            List<DIDLObject> qobuzItems = doQobuzSearch(search, QobuzContentProvider::searchArtists);

            return presentSearchResults(items, tidalItems, qobuzItems, null);

        }
    }

    protected abstract class AudioCursorHandler extends ContainerHandler {
        public AudioCursorHandler(String containerId) {
            super(containerId);
        }

        protected abstract Cursor queryCursor();

        @Override
        public List<DIDLObject> browse2(SortCriterion[] orderby) throws Exception {
            // A non-null result replaces the listing and the cursor is never queried.
            List<DIDLObject> res = checkReadExternalStoragePerm(this);
            if (res != null)
                return res;

            Cursor cursor = queryCursor();

            AppUtils.checkCursorNotNull(cursor);

            try {
                res = new ArrayList<DIDLObject>();
                // Column 0 is read as the row id, so the first column of mediaItemProjection must
                // be the MediaStore id. Reordering the projection would change every item id and
                // stream URL.
                int idColumn = 0;
                // getColumnIndex returns -1 for a column missing from the projection, and reading
                // -1 then fails inside the loop. Every column looked up here must stay in
                // mediaItemProjection.
                int artistColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                int albumColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
                int durationColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
                int albumIdColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
                int trackColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TRACK);
                int yearColumn = cursor.getColumnIndex(MediaStore.Audio.Media.YEAR);
                int composerColumn = cursor.getColumnIndex(MediaStore.Audio.Media.COMPOSER);
                int pathColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                int isMusicColumn = cursor.getColumnIndex(MediaStore.Audio.Media.IS_MUSIC);

                boolean addPathMetadata = org.jupnp.protocol.sync.ReceivingActionContext.isSameDeviceRequest();

                // On an empty cursor moveToFirst fails and isAfterLast is already true, so the
                // loop never runs and an empty list is returned.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {

                    org.jupnp.protocol.sync.ReceivingActionContext.throwIfRequestCancelled();

                    // Rows that the MediaStore does not flag as music are left out of every audio
                    // listing.
                    if (cursor.getInt(isMusicColumn) == 0) {
                        cursor.moveToNext();
                        continue;
                    }

                    long id = cursor.getLong(idColumn);
                    String path = cursor.getString(pathColumn);

                    if (!isValidFilename(path)) {
                        cursor.moveToNext();
                        continue;
                    }

                    String mimeType = getCursorMimeType(path, cursor);
                    // If the cursor yields no mime type, it is derived from the file path. Unlike
                    // video, an audio row is not dropped at this point.
                    if (mimeType == null)
                        mimeType = MimeTypeUtils.getMimeType(path);

                    String name = getCursorTitle(cursor);
                    String artist = cursor.getString(artistColumn);
                    String album = cursor.getString(albumColumn);
                    long albumId = cursor.getLong(albumIdColumn);
                    int trackNum = cursor.getInt(trackColumn);
                    String year = cursor.getString(yearColumn);
                    String composer = cursor.getString(composerColumn);
                    String duration = getCursorFormattedDuration(cursor, durationColumn);
                    Long fileSize = getCursorSize(cursor);

                    String url = makeStreamUrl(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id, path);

                    DLNAProtocolInfo pInfo;
                    try {
                        // An unsupported mime type skips only this row. The rest of the browse
                        // continues.
                        pInfo = DlnaProtocols.getProtocolInfo(mimeType);
                    } catch (IllegalArgumentException e) {
                        log.warning("invalid mime-type: " + e);
                        cursor.moveToNext();
                        continue;
                    }

                    Res itemRes = new Res(
                            pInfo,
                            fileSize,
                            duration,
                            null,
                            url);

                    MusicTrack musicTrack = new MusicTrack(
                            containerId + "/" + id,
                            containerId,
                            name,
                            artist,
                            album,
                            new PersonWithRole(artist),
                            itemRes);

                    addObjectAlbumArtProperty(musicTrack, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, albumId);

                    MediaItemMetadata.addDate(musicTrack, year);
                    MediaItemMetadata.addOriginalTrackNumber(musicTrack, trackNum);

                    if (composer != null)
                        musicTrack.addProperty(new DIDLObject.Property.UPNP.ARTIST(new PersonWithRole(composer, "Composer")));

                    if (addPathMetadata)
                        addMSFolderPathMetadata(musicTrack, path);

                    // reading tags from files is only done for small result sets
                    if (cursor.getCount() < 32)
                        MediaItemMetadata.extractMetadataFromFile(new File(path), musicTrack, itemRes);

                    res.add(musicTrack);
                    cursor.moveToNext();
                }
            } finally {
                // The cursor is closed on every exit, including when a row throws.
                cursor.close();
            }
            return res;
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

        public AudioContainerHandler(String containerId, Uri uri, String selection) {
            super(containerId);
            this.uri = uri;
            this.selection = selection;
        }

        @Override
        protected Cursor queryCursor() {
            return _contentResolver.query(uri, mediaItemProjection, selection, null, MediaStore.Audio.Media.TITLE + " ASC");
        }
    }

    protected class AlbumTracksHandler extends AudioCursorHandler {
        long albumId;
        String albumArtist;

        public AlbumTracksHandler(String containerId, long albumId, String albumArtist) {
            super(containerId);
            this.albumId = albumId;
            this.albumArtist = albumArtist;
        }

        @Override
        protected Cursor queryCursor() {
            // albumId is a long, so it is concatenated into the selection without quoting.
            return _contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mediaItemProjection, MediaStore.Audio.Media.ALBUM_ID + "=" + albumId, null, MediaStore.Audio.Media.TRACK + " ASC");
        }

        @Override
        public List<DIDLObject> browse2(SortCriterion[] orderby) throws Exception {
            // The permission result is returned here, so the list from that path is never sorted
            // or cast to MusicTrack below.
            List<DIDLObject> res = checkReadExternalStoragePerm(this);
            if (res != null)
                return res;

            List<DIDLObject> items = super.browse2(orderby);

            if (items.size() > 0) {
                // Tracks are sorted by track number first, so the album artist is always taken
                // from the lowest-numbered track.
                Collections.sort(items, MediaItemMetadata.trackNumberComparator);
                MusicTrack firstTrack = (MusicTrack) items.get(0);

                // A matching AlbumArtist on that track replaces the artist passed to the
                // constructor. If several match, the last one wins.
                for (PersonWithRole artist : firstTrack.getArtists()) {
                    if ("AlbumArtist".equals(artist.getRole()) && !StringUtils.isEmpty(artist.getName()))
                        albumArtist = artist.getName();
                }
            }

            // apply the same album artist to every track of the album
            if (albumArtist != null) {
                boolean addDescMeta = org.jupnp.protocol.sync.ReceivingActionContext.isSameDeviceRequest();
                for (DIDLObject didlObject : items) {
                    boolean albumArtistSet = false;

                    for (DIDLObject.Property property : didlObject.getProperties(DIDLObject.Property.UPNP.ARTIST.class)) {

                        // Only the first AlbumArtist entry is rewritten in place. A track without
                        // one gets a new entry, so every track ends up with the same album artist.
                        if ("AlbumArtist".equals(((PersonWithRole) property.getValue()).getRole())) {
                            property.setValue(new PersonWithRole(albumArtist, "AlbumArtist"));
                            albumArtistSet = true;
                            break;
                        }
                    }
                    if (!albumArtistSet)
                        didlObject.addProperty(new DIDLObject.Property.UPNP.ARTIST(new PersonWithRole(albumArtist, "AlbumArtist")));

                    if (addDescMeta) {
                        try {
                            didlObject.addDescMetadata(createMSDescMeta("artist", "artistAlbumArtist", albumArtist));
                        } catch (Exception e) {
                            log.warning("cannot create Desc Meta: " + e);
                        }
                    }
                }
            }
            return items;
        }
    }


    public abstract static class ContainerHandler {
        public ContainerHandler() {
        }

        public ContainerHandler(String containerId) {
            this.containerId = containerId;
        }

        protected String containerId;

        public abstract List<DIDLObject> browse2(SortCriterion[] orderby) throws Exception;

        /**
         * Default for handlers that do not report a count.
         */
        public int getChildCount() {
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


    // keeps the source handler's result until cacheTimeMs has passed
    protected class CachingHandler extends ContainerHandler {
        ContainerHandler source;
        int cacheTimeMs;

        public CachingHandler(ContainerHandler source) {
            // Default cache lifetime is 60 * 1000 = 60,000 ms, one minute.
            this(source, 60 * 1000);
        }

        public CachingHandler(ContainerHandler source, int cacheTimeMs) {
            super(source.getId2());
            this.source = source;
            this.cacheTimeMs = cacheTimeMs;
        }

        List<DIDLObject> cachedItems;

        @Override
        public synchronized List<DIDLObject> browse2(SortCriterion[] orderby) throws Exception {
            // Only the first call reaches the source. Later calls get the same list instance,
            // whatever orderby they pass, until clearCache runs.
            if (cachedItems == null) {
                cachedItems = source.browse2(orderby);

                // With cacheTimeMs of zero or less, no expiry is posted and the result stays
                // cached for the life of the handler.
                if (cacheTimeMs > 0)
                    _handler.postDelayed(this::clearCache, cacheTimeMs);
            }
            return cachedItems;
        }

        /**
         * Synchronized with browse2, so a cache being cleared never interleaves with one being
         * filled.
         */
        public synchronized void clearCache() {
            cachedItems = null;
        }
    }

    protected class FolderHandler extends ContainerHandler {
        Uri uri;
        String selection;

        public FolderHandler(String containerId) {
            this(containerId, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        }

        public FolderHandler(String containerId, Uri uri) {
            super(containerId);
            this.uri = uri;
        }

        /**
         * The uri stays the video collection; only the selection changes.
         */
        public FolderHandler(String containerId, String selection) {
            this(containerId);
            this.selection = selection;
        }

        @Override
        public List<DIDLObject> browse2(SortCriterion[] orderby) throws Exception {
            List<DIDLObject> res = checkReadExternalStoragePerm(this);
            if (res != null)
                return res;

            // The query's title order is not final; the list is re-sorted with the title collator
            // after the loop.
            Cursor cursor = _contentResolver.query(uri, videoItemProjection, selection, null, MediaStore.Video.Media.TITLE + " ASC");

            AppUtils.checkCursorNotNull(cursor);

            try {
                res = new ArrayList<DIDLObject>();
                int artistColumn = cursor.getColumnIndex(MediaStore.Video.Media.ARTIST);
                int durationColumn = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
                int pathColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATA);

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {

                    org.jupnp.protocol.sync.ReceivingActionContext.throwIfRequestCancelled();

                    String path = cursor.getString(pathColumn);

                    if (!isValidFilename(path)) {
                        cursor.moveToNext();
                        continue;
                    }

                    String mimeType = getCursorMimeType(path, cursor);
                    // Video rows without a mime type are dropped rather than guessed from the
                    // path.
                    if (mimeType == null) {
                        cursor.moveToNext();
                        continue;
                    }

                    // Column 0 must be the MediaStore id in videoItemProjection.
                    long id = cursor.getLong(0);
                    String name = getCursorTitle(cursor);
                    // Rows without a title are dropped.
                    if (name == null) {
                        cursor.moveToNext();
                        continue;
                    }

                    String artist = cursor.getString(artistColumn);
                    String duration = getCursorFormattedDuration(cursor, durationColumn);
                    Long fileSize = getCursorSize(cursor);

                    String url = makeStreamUrl(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id, path);

                    DLNAProtocolInfo pInfo;
                    try {
                        pInfo = DlnaProtocols.getProtocolInfo(mimeType);
                    } catch (IllegalArgumentException e) {
                        log.warning("invalid mime-type: " + e);
                        cursor.moveToNext();
                        continue;
                    }

                    VideoItem videoItem = new VideoItem(
                            containerId + "/" + id,
                            containerId,
                            name,
                            artist,
                            new Res(pInfo, fileSize, duration, null, url));

                    addVideoItemSubtitle(videoItem, new File(path));
                    // The thumbnail is looked up by the video's own id.
                    addObjectAlbumArtProperty(videoItem, MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, id);

                    res.add(videoItem);
                    cursor.moveToNext();
                }
                Collections.sort(res, DIDLOBJECT_TITLE_COLLATOR);
            } finally {
                cursor.close();
            }
            return res;
        }
    }

    protected class MusicRootBrowser extends ContainerHandler {
        MusicRootBrowser(String containerId) {
            super(containerId);
        }

        @Override
        public List<DIDLObject> browse2(SortCriterion[] orderby) throws Exception {
            // Remote clients get an error item instead of music containers while remote music
            // browsing is disabled.
            if (org.jupnp.protocol.sync.ReceivingActionContext.isRemoteRequest() && !MediaServerRemoteBrowsingPrefsActivity.isRemoteMusicEnabled(BubbleUpnpApp.getInstance2()))
                return genRemoteBrowsingDisabledErrorMessageItem(containerId, R.string.music);

            List<DIDLObject> result = new ArrayList<DIDLObject>();
            addMusicContainers(result, containerId);
            return result;
        }
    }

    class AllAlbumsHandler extends AlbumContainerHandler {
        public AllAlbumsHandler(String containerId) {
            super(containerId);
        }

        @Override
        public List<DIDLObject> browse2(SortCriterion[] orderby) throws Exception {
            List<DIDLObject> result = super.browse2(orderby);

            Container allAlbumsContainer =
                    new Container(
                            containerId + "/AllAlbums",
                            containerId,
                            String.format("[%s]", BubbleUpnpApp.getInstance2().getString(R.string.all_allbums)),
                            null,
                            CONTAINER_CLASS,
                            null);
            // The wrapper re-sorts the albums by creator after the base handler returns them.
            addContainer(result, allAlbumsContainer, new AlbumsHandler(allAlbumsContainer.getId()) {
                @Override
                public List<DIDLObject> browse2(SortCriterion[] orderby) throws Exception {
                    List<DIDLObject> items = super.browse2(orderby);
                    Collections.sort(items, DIDLOBJECT_CREATOR_COLLATOR);
                    return items;
                }
            });

            // Inserted at index 0 so the bracketed all-albums entry always comes before the
            // individual albums.
            result.add(0, allAlbumsContainer);
            return result;
        }
    }

    class PlaylistItemsContainerHandler extends ContainerHandler {
        String playlistName;

        PlaylistItemsContainerHandler(String containerId, String playlistName) {
            super(containerId);
            this.playlistName = playlistName;
        }

        @Override
        public List<DIDLObject> browse2(SortCriterion[] orderby) throws Exception {
            // While _isFSL is false, playlist contents are replaced by a single placeholder item.
            if (!_isFSL)
                return genReqLicensedVersionItem(containerId);

            DIDLLite didlLite = new DIDLLite();
            List<DIDLItem> playlistObjects = PlaylistUtils.loadPlaylist(_context.getControlPoint().getRegistry(), playlistName);
            // A null playlist is treated as a load failure and reported with a localized message,
            // not as an empty playlist.
            if (playlistObjects == null)
                throw new Exception(BubbleUpnpApp.getInstance2().getString(R.string.cannot_load_playlist));

            List<DIDLItem> filteredItems = new ArrayList<DIDLItem>();
            for (DIDLItem item : playlistObjects) {

                // Qobuz and Tidal items are not served to remote clients
                if (org.jupnp.protocol.sync.ReceivingActionContext.isRemoteRequest() && (QobuzContentProvider.isQobuzObject(item) || TidalRootContainer.isTidalObject(item)))
                    continue;

                filteredItems.add(item);

                // Item URLs are rewritten to this media server's host and port so clients fetch
                // the media through it.
                DlnaProtocols.replaceHostPort(item, _mediaServer.getHost(), _mediaServer.getPort());

            }

            didlLite.addAll(filteredItems);

            // The handler must return DIDLObject instances, so the DIDLItem list passes through
            // its serialized DIDL-Lite form first.
            return (List<DIDLObject>) (List) new org.jupnp.support.contentdirectory.DIDLParser().parse(didlLite.serialize(null)).getItems();
        }
    }

    class PlaylistsHandler extends ContainerHandler {
        PlaylistsHandler(String containerId) {
            super(containerId);
        }

        @Override
        public List<DIDLObject> browse2(SortCriterion[] orderby) throws Exception {
            // Remote clients get an error item instead of playlists while saved playlists are
            // disabled for remote browsing.
            if (org.jupnp.protocol.sync.ReceivingActionContext.isRemoteRequest() && !MediaServerRemoteBrowsingPrefsActivity.isSavedPlaylistsRemoteEnabled(BubbleUpnpApp.getInstance2()))
                return genRemoteBrowsingDisabledErrorMessageItem(containerId, R.string.saved_playlists);

            List<DIDLObject> items = new ArrayList<DIDLObject>();

            for (String playlistName : PlaylistUtils.getFilteredPlaylistNames(null)) {
                // Each playlist's container id is the parent id plus the playlist name. Its items
                // are served by a handler keyed on that id.
                PlaylistContainer container = new PlaylistContainer(containerId + "/" + playlistName, containerId, playlistName, _mediaServer.getDevice().getDetails().getFriendlyName(), null);
                addContainer(items, container, new PlaylistItemsContainerHandler(container.getId(), playlistName));
            }

            return items;
        }
    }

    class CloudSearchResult {
        final String handlerId;
        final List<DIDLObject> items;

        CloudSearchResult(String handlerId, List<DIDLObject> items) {
            this.handlerId = handlerId;
            this.items = items;
        }
    }

}
