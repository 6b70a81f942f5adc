package com.evvera.android.bubbleupnp.mediaserver;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.MediaStore;
import app.upnp.dlna.DlnaProtocols;
import com.evvera.android.bubbleupnp.BubbleUpnpApp;
import com.evvera.android.bubbleupnp.mediaserver.prefs.MediaServerRemoteBrowsingPrefsActivity;
import com.evvera.android.utils.AppUtils;
import com.real1.bebin2tv.R;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.PatternSyntaxException;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.PersonWithRole;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.container.MusicAlbum;
import org.jupnp.support.model.container.PhotoAlbum;
import org.jupnp.support.model.container.StorageFolder;
import org.jupnp.support.model.dlna.DLNAProtocolInfo;
import org.jupnp.support.model.item.Photo;
import org.jupnp.support.model.item.VideoItem;
import org.apache.commons.lang3.StringUtils;
import org.jupnp.support.contentdirectory.AbstractContentDirectoryService;

/**
 * Content directory backed by the device MediaStore: each ContainerHandler turns one container id
 * into its list of DIDL children.
 */
public class ContentDirectoryServiceImpl extends AbstractContentDirectoryService {

    private static final Logger log = Logger.getLogger(ContentDirectoryServiceImpl.class.getName());


    public static final DIDLObject.Class CONTAINER_CLASS = new DIDLObject.Class("object.container");

    private static final String[] mediaItemProjectionIsAlbumArtist;

    private static final String[] videoItemProjection;

    private static final String[] imageItemProjection;

    public static final TitleComparator DIDLOBJECT_TITLE_COLLATOR;

    /**
     * AlbumsHandler asks for the ALBUM_ARTIST column only while this is true; otherwise the album
     * artist comes from the track artist.
     */
    private boolean _isAlbumArtistColumnSupported = false;

    protected final ContentResolver _contentResolver;


    protected class RootFolderSearch extends SearchQuery {
        public RootFolderSearch(String regex) throws PatternSyntaxException {
            super(regex);
        }

        @Override
        public String extractGroup(String subjectString) {
            // The regex string is used here as a plain prefix, not as a pattern. A match yields an
            // empty group and anything else yields null.
            return (subjectString.startsWith(regex)) ? "" : null;
        }

        @Override
        public List<DIDLObject> browseItems(String objectID, String containerId, SortCriterion[] orderby) throws Exception {
            // Root browsing builds a fresh handler for container "0" on every call, so nothing is
            // cached between searches.
            FolderHandler handler = new FolderHandler("0");
            return handler.browse2(orderby);
        }

    }


    protected class ImageContainerSearch extends SearchQuery {
        public ImageContainerSearch(String regex) throws PatternSyntaxException {
            super(regex);
        }

        @Override
        public String extractGroup(String subjectString) {
            // Same prefix rule as the root search: an empty group on a match, null otherwise.
            return (subjectString.startsWith(regex)) ? "" : null;
        }

        @Override
        public List<DIDLObject> browseItems(String objectID, String containerId, SortCriterion[] orderby) throws Exception {
            List<DIDLObject> children = new ArrayList<DIDLObject>();
            // The buckets container takes the images content URI path as its id, so every bucket
            // id is that path plus "/" plus the bucket id.
            ImageBucketsHandler bucketsHandler = new ImageBucketsHandler(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPath(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            List<DIDLObject> buckets = bucketsHandler.browse2(null);
            // Every bucket's children are gathered into one flat list of photos, in bucket order.
            for (DIDLObject object : buckets) {
                ContainerHandler handler = getContainerHandler(object.getId());
                if (handler == null) {
                    log.warning("cannot find container handler for id: " + object.getId());
                }

                children.addAll(handler.browse2(null));
            }
            return children;
        }
    }

    /**
     * Base for every browsable container. Subclasses fill browse2 and may report a child count; -1
     * is returned when they do not.
     */
    public static abstract class ContainerHandler {
        protected String containerId;

        protected boolean isAccessAllowed() {
            return !org.jupnp.protocol.sync.ReceivingActionContext.isRemoteRequest() || org.jupnp.protocol.sync.ReceivingActionContext.isAppClientRequest();
        }

        public ContainerHandler() {
        }

        public ContainerHandler(String containerId) {
            this.containerId = containerId;
        }

        public int getChildCount() {
            return -1;
        }

        public void setId(String id) {
            containerId = id;
        }

        public String getId2() {
            return containerId;
        }

        public abstract List<DIDLObject> browse2(SortCriterion[] orderby) throws Exception;

    }

    class AllAlbumsHandler extends AlbumContainerHandler {
        public AllAlbumsHandler(String containerId) {
            super(containerId);
        }

        @Override
        public List<DIDLObject> browse2(SortCriterion[] orderby) throws Exception {

            // The parent result is already sorted by title, so the entry inserted at index 0 below
            // stays ahead of all albums.
            List<DIDLObject> children = super.browse2(orderby);

            // For example, container "c" gets the child id "c/AllAlbums".
            String albumsId = containerId + "/AllAlbums";
            Container albumsContainer = new Container(
                    albumsId,
                    containerId,
                    String.format("[%s]", BubbleUpnpApp.getInstance().getString(R.string.all_allbums)),
                    null,
                    CONTAINER_CLASS, null);

            addContainer(children, albumsContainer, new AlbumsHandler(albumsContainer.getId()) {
                @Override
                public List<DIDLObject> browse2(SortCriterion[] orderby) throws Exception {
                    List<DIDLObject> children = super.browse2(orderby);

                    // This replaces the title order set by the parent browse with an order by
                    // creator.
                    Collections.sort(children, DIDLOBJECT_CREATOR_COLLATOR);

                    return children;
                }

            });

            // Added at the head on purpose; the addContainer call above only registers it with its
            // handler.
            children.add(0, albumsContainer);

            return children;
        }
    }


    /**
     * Lists albums from contentUri, optionally filtered by selection. Each album gets its own
     * AlbumTracksHandler.
     */
    protected class AlbumsHandler extends ContainerHandler {

        boolean variousArtists = false;
        Uri contentUri;
        String selection;

        public AlbumsHandler(String containerId) {
            this(containerId, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI);
        }

        public AlbumsHandler(String containerId, Uri contentUri) {
            this(containerId, contentUri, null);
        }

        public AlbumsHandler(String containerId, Uri contentUri, String selection) {
            super(containerId);
            this.contentUri = contentUri;
            this.selection = selection;

        }

        /**
         * Counts the album's tracks whose artist equals the given one. For a 12-song album, 3
         * matches give true, while 12 or 0 matches give false. The artist is quoted with
         * sqlEscapeString, and the numeric id is appended as is.
         */
        private boolean hasDifferentArtistSongs(long album_id, int numSongs, String artist) throws Exception {
            Cursor cur = _contentResolver.query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    mediaItemProjectionIsAlbumArtist,
                    MediaStore.Audio.Media.ALBUM_ID + "=" + album_id + " AND " + MediaStore.Audio.Media.ARTIST + "=" + DatabaseUtils.sqlEscapeString(artist), null, null
            );

            AppUtils.checkCursorNotNull(cur);
            boolean differ = cur.getCount() > 0 && cur.getCount() != numSongs;
            cur.close();

            return differ;
        }

        @Override
        public List<DIDLObject> browse2(SortCriterion[] orderby) throws Exception {

            // A non-null result replaces the listing and is returned unchanged.
            List<DIDLObject> albums = checkReadExternalStoragePerm(this);
            if (albums != null)
                return albums;

            String[] projection;

            // Only the albums table gets the album artist column. For any other contentUri,
            // albumArtistColumnIndex is -1 and albumArtist starts as null.
            if (_isAlbumArtistColumnSupported && contentUri.equals(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI)) {

                // The id column must stay first because it is read with getLong(0). It is ALBUM_ID
                // on Q or later and _ID before that.
                projection = new String[]{AppUtils.isQOrLater() ? MediaStore.Audio.Albums.ALBUM_ID : MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Albums.FIRST_YEAR,
                        MediaStore.Audio.Albums.NUMBER_OF_SONGS,
                        MediaStore.Audio.Media.ALBUM_ARTIST
                };
            } else {
                projection = new String[]{AppUtils.isQOrLater() ? MediaStore.Audio.Albums.ALBUM_ID : MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Albums.FIRST_YEAR,
                        MediaStore.Audio.Albums.NUMBER_OF_SONGS
                };
            }

            // The provider's order by album name is overridden by the title sort at the end.
            Cursor cur = _contentResolver.query(contentUri, projection, selection, null, MediaStore.Audio.Media.ALBUM);

            AppUtils.checkCursorNotNull(cur);

            try {
                albums = new ArrayList<DIDLObject>();

                int albumNameColumnIndex = cur.getColumnIndex(MediaStore.Audio.Media.ALBUM);
                int artistNameColumnIndex = cur.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                int albumArtistColumnIndex = cur.getColumnIndex(MediaStore.Audio.Media.ALBUM_ARTIST);
                int minyearColumnIndex = cur.getColumnIndex(MediaStore.Audio.Albums.FIRST_YEAR);
                int numSongsColumnIndex = cur.getColumnIndex(MediaStore.Audio.Albums.NUMBER_OF_SONGS);

                // On an empty cursor, isAfterLast is true right away, so an empty list is
                // returned.
                cur.moveToFirst();

                while (!cur.isAfterLast()) {

                    org.jupnp.protocol.sync.ReceivingActionContext.throwIfRequestCancelled();

                    long albumId = cur.getLong(0);
                    String albumName = cur.getString(albumNameColumnIndex);
                    String artist = cur.getString(artistNameColumnIndex);

                    if (StringUtils.isEmpty(albumName)) {
                        log.warning("empty album name in db replaced by 'Unknown album'");
                        albumName = BubbleUpnpApp.getInstance().getString(R.string.unknown_album);
                    }

                    if (StringUtils.isEmpty(artist)) {
                        log.warning("empty artist in db replaced by 'Unknown artist'");
                        artist = BubbleUpnpApp.getInstance().getString(R.string.unknown_artist);
                    }

                    String albumArtist = albumArtistColumnIndex >= 0 ? cur.getString(albumArtistColumnIndex) : null;

                    // The year may be null; it is passed to addDate unchanged.
                    String minyear = cur.getString(minyearColumnIndex);
                    int numSongs = cur.getInt(numSongsColumnIndex);

                    // The album artist is resolved before the various-artists filter below, which
                    // compares it with the track artist.
                    if (albumArtist == null) {
                        // no album artist: albums mixing several artists are credited to various artists
                        if (variousArtists && hasDifferentArtistSongs(albumId, numSongs, artist)) {
                            albumArtist = BubbleUpnpApp.getInstance().getString(R.string.various_artists);
                        } else
                            albumArtist = artist;
                    }

                    // in various artists mode only albums credited to someone else than the track artist are kept
                    if (variousArtists && artist.equals(albumArtist)) {
                        cur.moveToNext();
                        continue;
                    }

                    // The id always uses the albums URI path, whatever contentUri is, so an album
                    // keeps the same id under every album listing. For example, album 42 becomes
                    // "<albums path>/42".
                    String _containerId = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI.getPath() + "/" + albumId;

                    MusicAlbum album = new MusicAlbum(
                            _containerId,
                            containerId,
                            albumName,
                            albumArtist,
                            numSongs == 0 ? null : numSongs);

                    if (StringUtils.isNotEmpty(albumArtist))
                        album.setArtists(new PersonWithRole[]{new PersonWithRole(albumArtist, "AlbumArtist")});

                    MediaItemMetadata.addDate(album, minyear);

                    addObjectAlbumArtProperty(album, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, albumId);

                    // The tracks handler receives the MediaStore album id and the resolved album
                    // artist, which may be the various-artists label.
                    addContainer(
                            albums,
                            album,
                            new AlbumTracksHandler(
                                    album.getId(),
                                    albumId, albumArtist));

                    cur.moveToNext();
                }

                Collections.sort(albums, DIDLOBJECT_TITLE_COLLATOR);

            } finally {
                cur.close();
            }


            return albums;
        }

        public void setVariousArtists(boolean variousArtists) {
            this.variousArtists = variousArtists;
        }
    }


    protected class BucketVideosHandler extends ContainerHandler {
        long bucketId;

        public BucketVideosHandler(String containerId, long bucketId) {
            super(containerId);
            this.bucketId = bucketId;
        }

        @Override
        public List<DIDLObject> browse2(SortCriterion[] orderby) throws Exception {

            List<DIDLObject> videos = checkReadExternalStoragePerm(this);
            if (videos != null)
                return videos;

            // The bucket id is numeric and appended directly. The provider's title order is redone
            // with the title collator at the end.
            Cursor cur = _contentResolver.query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    videoItemProjection, MediaStore.Video.Media.BUCKET_ID + "=" + bucketId, null, MediaStore.Video.Media.TITLE + " ASC"
            );

            AppUtils.checkCursorNotNull(cur);

            try {
                videos = new ArrayList<DIDLObject>();
                int artistColumnIndex = cur.getColumnIndex(MediaStore.Video.Media.ARTIST);
                int durationColumnIndex = cur.getColumnIndex(MediaStore.Video.Media.DURATION);
                int sizeColumnIndex = cur.getColumnIndex(MediaStore.Video.Media.SIZE);
                int dataColumnIndex = cur.getColumnIndex(MediaStore.Video.Media.DATA);

                boolean addPath = org.jupnp.protocol.sync.ReceivingActionContext.isSameDeviceRequest();

                cur.moveToFirst();
                while (!cur.isAfterLast()) {

                    org.jupnp.protocol.sync.ReceivingActionContext.throwIfRequestCancelled();

                    String path = cur.getString(dataColumnIndex);

                    // Every skip must advance the cursor before continue; otherwise the loop never
                    // ends. The same rule holds for each skip below.
                    if (!isValidFilename(path)) {
                        cur.moveToNext();
                        continue;
                    }

                    // Videos pass their path for the mime-type lookup, while images pass null.
                    String mime_type = getCursorMimeType(path, cur);
                    if (mime_type == null) {
                        log.warning("discarding video with no mime-type");
                        cur.moveToNext();
                        continue;
                    }

                    long videoId = cur.getLong(0);
                    String title = getCursorTitle(cur);
                    if (title == null) {
                        log.warning("discarding video with no title");
                        cur.moveToNext();
                        continue;
                    }

                    String artist = cur.getString(artistColumnIndex);
                    String duration = getCursorFormattedDuration(cur, durationColumnIndex);
                    Long size = cur.getLong(sizeColumnIndex);

                    DLNAProtocolInfo protocolInfo;

                    // The stream URL is built before the DLNA profile check, so a row with an
                    // unsupported mime type is dropped after it has been built.
                    String streamUrl = makeStreamUrl(
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            videoId, path);

                    try {
                        protocolInfo = DlnaProtocols.getProtocolInfo(mime_type);
                    } catch (IllegalArgumentException e)
                    {
                        log.warning("invalid mime-type: " + e);
                        cur.moveToNext();
                        continue;
                    }

                    // The item id is the bucket container id plus the video id, for example "c/7".
                    VideoItem videoItem = new VideoItem(
                            containerId + "/" + videoId,
                            containerId,
                            title,
                            artist,
                            new Res(protocolInfo, size, duration, null, streamUrl));

                    addObjectAlbumArtProperty(videoItem, MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, videoId);
                    if (addPath)
                        addMSFolderPathMetadata(videoItem, path);
                    // Subtitles are looked up from the video file on disk.
                    addVideoItemSubtitle(videoItem, new File(path));

                    videos.add(videoItem);


                    cur.moveToNext();
                }

                Collections.sort(videos, DIDLOBJECT_TITLE_COLLATOR);
            } finally {
                cur.close();
            }

            return videos;
        }

    }


    protected class BucketImagesHandler extends ContainerHandler {

        Uri contentUri;
        long bucketId;
        String bucketName;

        public BucketImagesHandler(String containerId, long bucketId, String bucketName) {
            super(containerId);
            this.bucketId = bucketId;
            this.bucketName = bucketName;
            this.contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }

        public BucketImagesHandler(String containerId, Uri contentUri) {
            super(containerId);
            this.contentUri = contentUri;
        }

        @Override
        public List<DIDLObject> browse2(SortCriterion[] orderby) throws Exception {
            List<DIDLObject> images = checkReadExternalStoragePerm(this);

            if (images != null)
                return images;

            Cursor cur = null;

            // A null bucket name means the (containerId, contentUri) constructor was used. The
            // query then takes every image at contentUri, with no filter and no order.
            if (bucketName == null) {
                cur = _contentResolver.query(
                        contentUri,
                        imageItemProjection,
                        null, null, null
                );
            } else {
                cur = _contentResolver.query(
                        contentUri,
                        imageItemProjection,
                        MediaStore.Images.Media.BUCKET_ID + "=" + bucketId, null, MediaStore.Images.Media.DATE_TAKEN + " ASC"
                );
            }

            AppUtils.checkCursorNotNull(cur);

            try {
                images = new ArrayList<DIDLObject>();

                boolean addPath = org.jupnp.protocol.sync.ReceivingActionContext.isSameDeviceRequest();

                int dataColumnIndex = cur.getColumnIndex(MediaStore.Images.Media.DATA);
                cur.moveToFirst();

                // The first row's display name becomes the album name of every photo in this
                // listing; "unknown" is used when it is null.
                if (bucketName == null) {
                    int bucketNameColumnIndex = cur.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
                    bucketName = cur.getString(bucketNameColumnIndex);

                    if (bucketName == null)
                        bucketName = BubbleUpnpApp.getInstance().getString(R.string.unknown);
                }

                while (!cur.isAfterLast()) {
                    org.jupnp.protocol.sync.ReceivingActionContext.throwIfRequestCancelled();

                    // Unlike videos, photos are kept even with a null title.
                    String title = getCursorTitle(cur);
                    String mime_type = getCursorMimeType(null, cur);
                    // Rows without a mime type are skipped silently.
                    if (mime_type != null) {
                        long imageId = cur.getLong(0);
                        Long size = getCursorSize(cur);
                        String path = cur.getString(dataColumnIndex);

                        if (!isValidFilename(path)) {
                            cur.moveToNext();
                            continue;
                        }

                        // The stream URL always uses the images content URI, even when contentUri
                        // differs.
                        String streamUrl = makeStreamUrl(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId, path);

                        DLNAProtocolInfo protocolInfo;

                        try {
                            protocolInfo = DlnaProtocols.getProtocolInfo(mime_type);
                        } catch (IllegalArgumentException e)
                        {
                            log.warning("invalid mime-type: " + e);
                            cur.moveToNext();
                            continue;
                        }

                        Photo photo = new Photo(
                                containerId + "/" + imageId,
                                containerId,
                                title,
                                null,
                                bucketName,
                                new Res(protocolInfo, size, null, null, streamUrl)
                        );

                        addObjectAlbumArtProperty(photo, MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, imageId);
                        if (addPath)
                            addMSFolderPathMetadata(photo, path);

                        images.add(photo);
                    }
                    cur.moveToNext();
                }
            } finally {
                cur.close();
            }

            return images;
        }

    }

    /**
     * One container per distinct bucket name at contentUri. Image buckets become PhotoAlbum, all
     * others become plain containers.
     */
    protected class BucketsHandler extends ContainerHandler {

        Uri contentUri;

        public BucketsHandler(String containerId, Uri contentUri) {
            super(containerId);
            this.contentUri = contentUri;
        }

        protected boolean isSelectable(String bucketName) throws Exception {
            return true;
        }

        @Override
        public List<DIDLObject> browse2(SortCriterion[] orderby) throws Exception {

            List<DIDLObject> buckets = checkReadExternalStoragePerm(this);
            if (buckets != null)
                return buckets;

            // Columns are read by position: 0 is the row id, 1 the bucket name, 2 the bucket id.
            // Audio _ID and DATA are the same MediaColumns names used by images and video.
            String[] projection = new String[]{MediaStore.Audio.Media._ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.BUCKET_ID, MediaStore.Audio.Media.DATA};
            Cursor cur = _contentResolver.query(contentUri, projection, null, null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " ASC");

            AppUtils.checkCursorNotNull(cur);

            int dataColumnIndex = cur.getColumnIndex(MediaStore.Audio.Media.DATA);

            try {
                buckets = new ArrayList<DIDLObject>();

                // Buckets are deduplicated by name, not by id. Two folders with the same name
                // yield one container, built from the first valid row in display-name order.
                Set<String> bucketNames = new HashSet<String>();
                boolean addPath = org.jupnp.protocol.sync.ReceivingActionContext.isXbox360Request();

                cur.moveToFirst();
                while (!cur.isAfterLast()) {
                    org.jupnp.protocol.sync.ReceivingActionContext.throwIfRequestCancelled();

                    String path = cur.getString(dataColumnIndex);

                    if (!isValidFilename(path)) {
                        cur.moveToNext();
                        continue;
                    }

                    String bucketName = cur.getString(1);

                    if (bucketName != null && !bucketNames.contains(bucketName)) {
                        // The name is recorded before isSelectable, so a rejected name is not
                        // queried again for later rows.
                        bucketNames.add(bucketName);

                        if (isSelectable(bucketName)) {
                            // This is the row id of the bucket's first media, used only to pick
                            // its thumbnail.
                            long albumId = cur.getLong(0);
                            long bucketId = cur.getLong(2);

                            Container bucketContainer = null;

                            if (contentUri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI))
                                bucketContainer = new PhotoAlbum(containerId + "/" + bucketId, containerId, bucketName, null, null);
                            else
                                bucketContainer = new Container(containerId + "/" + bucketId, containerId, bucketName, null, CONTAINER_CLASS, null);

                            // When addPath is set, the container class is replaced by
                            // StorageFolder.
                            if (addPath)
                                bucketContainer.setClazz(StorageFolder.CLASS);

                            ContainerHandler handler;

                            if (contentUri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
                                addObjectAlbumArtProperty(bucketContainer, MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, albumId);
                                handler = new BucketImagesHandler(bucketContainer.getId(), bucketId, bucketName);
                            } else {
                                addObjectAlbumArtProperty(bucketContainer, MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, albumId);
                                handler = new BucketVideosHandler(bucketContainer.getId(), bucketId);
                            }

                            addContainer(
                                    buckets,
                                    bucketContainer,
                                    handler);
                        }
                    }

                    cur.moveToNext();
                }

                Collections.sort(buckets, DIDLOBJECT_TITLE_COLLATOR);
            } finally {
                cur.close();
            }


            return buckets;
        }
    }

    protected class ImageBucketsHandler extends BucketsHandler {
        public ImageBucketsHandler(String containerId, Uri contentUri) {
            super(containerId, contentUri);
        }

        @Override
        public List<DIDLObject> browse2(SortCriterion[] orderby) throws Exception {
            // When org.jupnp.protocol.sync.ReceivingActionContext.isRemoteRequest() holds and remote image browsing is off in preferences, a single
            // error item is returned instead of buckets.
            if (org.jupnp.protocol.sync.ReceivingActionContext.isRemoteRequest() && !MediaServerRemoteBrowsingPrefsActivity.isRemoteImageEnabled(BubbleUpnpApp.getInstance()))
                return genRemoteBrowsingDisabledErrorMessageItem(containerId, R.string.images);

            // This is checked here before the buckets query, even though super.browse2 checks it
            // again.
            List<DIDLObject> buckets = checkReadExternalStoragePerm(this);
            if (buckets != null)
                return buckets;

            return super.browse2(orderby);
        }

        @Override
        protected boolean isSelectable(String bucketName) throws Exception {
            // buckets whose folder holds audio files are left out
            String where = String.format("%s LIKE %s", MediaStore.Audio.Media.DATA, DatabaseUtils.sqlEscapeString("%/" + bucketName + "/%"));
            // The pattern matches any audio path with a folder segment equal to the bucket name at
            // any depth. For example, bucket "Music" is dropped if "/sdcard/Music/Live/a.mp3"
            // exists. sqlEscapeString only quotes, so % or _ in the name still act as wildcards.
            Cursor cur = _contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media.DATA}, where,
                    null, null);

            AppUtils.checkCursorNotNull(cur);
            // A bucket is selectable only when no audio row matches.
            boolean selectable = cur.getCount() == 0;
            cur.close();

            return selectable;
        }
    }

}
