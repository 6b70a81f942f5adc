package com.evvera.android.bubbleupnp.mediaserver;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.MediaStore;
import com.evvera.android.bubbleupnp.BubbleUpnpApp;
import com.evvera.android.bubbleupnp.mediaserver.prefs.MediaServerRemoteBrowsingPrefsActivity;
import com.evvera.android.utils.AppUtils;
import com.real1.bebin2tv.R;
import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import app.audio.CollatorWrapper;
import app.audio.CommonUtils;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.container.MusicArtist;
import org.jupnp.support.model.container.MusicGenre;
import org.jupnp.support.model.container.PlaylistContainer;

import app.settings.AppSettings;
import org.apache.commons.lang3.StringUtils;
import support.upnp.BaseContentDirectoryService;

public class ContentDirectoryServiceImpl extends BaseContentDirectoryService {

    /**
     * Generic class used for synthetic entries such as the all-tracks and all-albums containers.
     */
    public static final DIDLObject.Class CONTAINER_CLASS = new DIDLObject.Class("object.container");

    public interface Callback2 {
        void onContentChanged();
    }

    public static final TitleComparator DIDLOBJECT_TITLE_COLLATOR;


    protected final ContentResolver _contentResolver;

    //---------------------------------------------------------------------

    static class FileNameComparator implements Comparator<File> {
        /**
         * Compares file names with the default locale's collation rather than by char codes.
         */
        CollatorWrapper collator = new CollatorWrapper(Collator.getInstance());

        @Override
        public int compare(File file, File file1) {
            return collator.compare(file.getName(), file1.getName());
        }
    }

    //---------------------------------------------------------------------

    public static abstract class ContainerHandler {

        protected String containerId;
        /**
         * containerId stays null until setId is called.
         */
        public ContainerHandler() {
        }

        public ContainerHandler(String containerId) {

            this.containerId = containerId;
        }


        public int getChildCount() {
            // -1 means the child count is not known without browsing.
            return -1;
        }

        public String getId2() {
            return containerId;
        }

        /**
         * Returns the children of this container; orderBy may be null.
         */
        public abstract List<DIDLObject> browse2(SortCriterion[] orderBy) throws Exception;

        public void setId(String id) {
            containerId = id;
        }

        protected boolean isAccessAllowed() {
            // Access is allowed outside restricted mode, or inside it when full access is granted.
            return !AppSettings.isRemoteRequest() || AppSettings.isTrustedRequest();
        }
    }

    //---------------------------------------------------------------------

    protected class AudioContainerHandler extends AudioCursorHandler {

        Uri uri;
        String selection;

        public AudioContainerHandler(String id, Uri uri, String selection) {

            super(id);
            this.uri = uri;
            this.selection = selection;
        }

        public AudioContainerHandler(String id, Uri uri) {

            this(id, uri, null);
        }

        public AudioContainerHandler(String id) {
            this(id, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        }

        @Override
        protected Cursor queryCursor() {
            // Tracks are listed by title.
            return _contentResolver.query(uri, mediaItemProjection, selection, null, MediaStore.Audio.Media.TITLE + " ASC");
        }
    }

    //---------------------------------------------------------------------

    private static final String[] playlistMediaItemProjection;

    //---------------------------------------------------------------------

    protected abstract class AbstractMediaQueryBrowser extends ContainerHandler {

        protected DIDLObject.Class containerClass;
        protected Uri contentUri;
        protected String nameColumn;
        protected String selection;

        public AbstractMediaQueryBrowser(String id, DIDLObject.Class containerClass, Uri contentUri, String nameColumn, String selection) {
            super(id);
            this.containerClass = containerClass;
            this.contentUri = contentUri;
            this.nameColumn = nameColumn;
            this.selection = selection;
        }

        @Override
        public List<DIDLObject> browse2(SortCriterion[] orderBy) throws Exception {

            // A non-null list is returned as is in place of the query; null means the query may
            // run.
            List<DIDLObject> staticItems = checkReadExternalStoragePerm(this);
            if (staticItems != null) {
                return staticItems;
            } else {

                String[] audioProjection = new String[] {
                        MediaStore.Audio.Media._ID, nameColumn
                };
                Cursor cursor = _contentResolver.query(contentUri, audioProjection,
                        selection, null, nameColumn + " ASC");
                // Checked before the try, so the finally block never calls close on a null cursor.
                AppUtils.checkCursorNotNull(cursor);
                try {
                    List<DIDLObject> result = new ArrayList<DIDLObject>();
                    // On an empty cursor isAfterLast is true right away, so the loop is skipped
                    // and an empty list is returned.
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        // Called once per row, so a cancellation is noticed during long scans.
                        AppSettings.checkCancelled();

                        long id = cursor.getLong(0);
                        String name = cursor.getString(1);
                        // Rows with a null or empty name produce no container.
                        if (!StringUtils.isEmpty(name)) {
                            Container item = new Container();
                            // The child id is the parent id plus the MediaStore row id; parent "p"
                            // and row 12 give "p/12".
                            item.setId(containerId + "/" + id);
                            item.setSearchable(false);
                            item.setContainerId(containerId);
                            item.setTitle(name);
                            item.setClazz(containerClass);

                            addContainer(result, item, createChildBrowser(item, id));
                        }
                        cursor.moveToNext();
                    }
                    // Re-sorted with the locale-aware collator, because the SQL "ASC" order is the
                    // database's own ordering.
                    Collections.sort(result, DIDLOBJECT_TITLE_COLLATOR);
                    return result;
                }
                finally {
                    cursor.close();
                }
            }
        }

        protected abstract ContainerHandler createChildBrowser(Container parentItem, long id);
    }

    //---------------------------------------------------------------------

    protected class MusicRootBrowser extends ContainerHandler {

        MusicRootBrowser(String id) {
            super(id);
        }

        @Override
        public List<DIDLObject> browse2(SortCriterion[] orderBy) throws Exception {
            // In restricted mode with remote music disabled, a message item is returned instead of
            // the music containers.
            if (AppSettings.isRemoteRequest() && !MediaServerRemoteBrowsingPrefsActivity.isRemoteMusicEnabled(BubbleUpnpApp.getInstance2())) {
                return genRemoteBrowsingDisabledErrorMessageItem(containerId, R.string.music);
            }
            List<DIDLObject> result = new ArrayList<DIDLObject>();

            addMusicContainers(result, containerId);

            return result;
        }

    }

    //---------------------------------------------------------------------

    protected class PlaylistHandler extends AbstractMediaQueryBrowser {

        PlaylistHandler(String id) {
            super(id, PlaylistContainer.CLASS, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "name", null);
        }

        PlaylistHandler(String id, Uri uri) {
            super(id, PlaylistContainer.CLASS, uri, "name", null);
        }

        @Override
        protected ContainerHandler createChildBrowser(Container parentItem, long id) {

            Uri membersUri = MediaStore.Audio.Playlists.Members.getContentUri("external", id);

            return new AudioContainerHandler(parentItem.getId(), membersUri) {

                // playlist members are listed in their playlist order
                @Override
                protected Cursor queryCursor() {
                    // Uses the playlist projection rather than mediaItemProjection, together with
                    // the playlist order.
                    return _contentResolver.query(uri, playlistMediaItemProjection, selection, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER + " ASC");
                }
            };
        }
    }

    //---------------------------------------------------------------------

    protected class AlbumContainerHandler extends AbstractMediaQueryBrowser {

        boolean addAllTracks = true;

        AlbumContainerHandler(String id, String selection) {
            super(id, MusicArtist.CLASS, MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, "artist", selection);
        }

        public AlbumContainerHandler(String id) {
            this(id, (String) null);
        }

        public AlbumContainerHandler(String id, Uri uri) {
            super(id, MusicArtist.CLASS, uri, "artist", null);
        }

        @Override
        protected ContainerHandler createChildBrowser(Container parentItem, final long id) {
            
            final Uri uri = MediaStore.Audio.Artists.Albums.getContentUri("external", id);
            
            return new AlbumsHandler(parentItem.getId(), uri) {
                @Override
                public List<DIDLObject> browse2(SortCriterion[] orderBy) throws Exception {
                    List<DIDLObject> result = new ArrayList<>();

                    // The outer flag is read at browse time, not when the child is created, so
                    // changing addAllTracks also affects children made earlier.
                    if (AlbumContainerHandler.this.addAllTracks) {
                        Container allMusicItem = new Container();
                        allMusicItem.setId(containerId + "/all");
                        allMusicItem.setSearchable(false);
                        allMusicItem.setContainerId(containerId);
                        // Brackets around the title mark synthetic entries apart from real albums
                        // or artists.
                        allMusicItem.setTitle(String.format("[%s]", BubbleUpnpApp.getInstance2().getString(R.string.all_tracks)));
                        allMusicItem.setClazz(CONTAINER_CLASS);
    
                        // The id is a long, so the quoted literal only ever holds digits.
                        addContainer(result, allMusicItem, new AudioContainerHandler(allMusicItem.getId(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.AudioColumns.ARTIST_ID + "='" + id + "'"));
                    }
                    // The all-tracks entry stays ahead of the albums.
                    result.addAll(super.browse2(orderBy));
                    return result;
                }

            };
        }

    }

    //---------------------------------------------------------------------

    protected class GenresBrowser extends AbstractMediaQueryBrowser {

        GenresBrowser(String id) {
            super(id, MusicGenre.CLASS, MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, "name", null);
        }

        @Override
        public List<DIDLObject> browse2(SortCriterion[] orderBy) throws Exception {

            // A non-null list is returned as is in place of the query; null means the query may
            // run.
            List<DIDLObject> staticItems = checkReadExternalStoragePerm(this);
            if (staticItems != null) {
                return staticItems;
            } else {

                String[] audioProjection = new String[]{
                    MediaStore.Audio.Genres._ID, nameColumn
                };

                Cursor cursor = _contentResolver.query(contentUri, audioProjection, selection, null, nameColumn + " ASC");
                AppUtils.checkCursorNotNull(cursor);
                try {
                    Map<String, MultiContainer> containerByName = new HashMap<>();

                    List<DIDLObject> result = new ArrayList<DIDLObject>();
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        AppSettings.checkCancelled();

                        long id = cursor.getLong(0);
                        String rawName = cursor.getString(1);
                        if (!StringUtils.isEmpty(rawName)) {

                            // a genre tag may hold several genres separated by ';' or '~'
                            String[] names = null;
                            // ';' is tested first, so a tag holding both separators splits only on
                            // ';'. "Rock;Jazz~Blues" gives "Rock" and "Jazz~Blues".
                            if (rawName.contains(";"))
                                names = rawName.split(";");
                            else if (rawName.contains("~"))
                                names = rawName.split("~");
                            else
                                names = new String[]{rawName};

                            // Each part becomes its own genre entry even though it comes from a
                            // single row id.
                            for (String name: names) {
                                name =  name.trim();
                                // The key and the container id are built from the trimmed name, so
                                // " Rock" and "Rock" merge into one entry.
                                String id2 = containerId + "/" + name;
                                MultiContainer item = containerByName.get(id2);

                                if (item == null) {
                                    Container itemContainer = new Container();

                                    itemContainer.setId(id2);
                                    itemContainer.setSearchable(false);
                                    itemContainer.setContainerId(containerId);
                                    itemContainer.setTitle(name);
                                    itemContainer.setClazz(containerClass);
                                    containerByName.put(id2, item = new MultiContainer(id2));

                                    addContainer(result, itemContainer, item);
                                }
                                // Each genre row adds its own child browser to the one entry for
                                // that name. Rows "Rock;Pop" (id 3) and "Rock" (id 7) give a
                                // single "Rock" entry holding browsers for 3 and 7, plus a "Pop"
                                // entry holding 3.
                                item.addContainer(createChildBrowser(null, id));
                            }
                        }
                        cursor.moveToNext();
                    }
                    // Re-sorted with the locale-aware collator, because the SQL "ASC" order is the
                    // database's own ordering.
                    Collections.sort(result, DIDLOBJECT_TITLE_COLLATOR);
                    return result;
                }
                finally {
                    cursor.close();
                }
            }
        }

        @Override
        protected ContainerHandler createChildBrowser(Container parent2, final long id) {

            return new ContainerHandler() {

                @Override
                public List<DIDLObject> browse2(SortCriterion[] orderBy) throws Exception {
                    List<DIDLObject> result = new ArrayList<>();

                    Uri uri = MediaStore.Audio.Genres.Members.getContentUri("external", id);

                    String[] audioProjection = new String[]{ MediaStore.Audio.Genres.Members.ALBUM_ID };

                    Cursor cursor = _contentResolver.query(uri, audioProjection, null, null, null);
                    AppUtils.checkCursorNotNull(cursor);
                    try {
                        // An empty genre yields an empty list with no all-tracks entry. It also
                        // guarantees at least one album id below, so the OR selection is never
                        // empty.
                        if (AppUtils.isCursorEmpty(cursor))
                            return result;

                        Container allMusicItem = new Container();
                        allMusicItem.setId(containerId + "/all");
                        allMusicItem.setSearchable(false);
                        allMusicItem.setContainerId(containerId);
                        // Brackets around the title mark synthetic entries apart from real albums
                        // or artists.
                        allMusicItem.setTitle(String.format("[%s]", BubbleUpnpApp.getInstance2().getString(R.string.all_tracks)));
                        allMusicItem.setClazz(CONTAINER_CLASS);

                        addContainer(result, allMusicItem, new AudioContainerHandler(containerId + "/all", uri));

                        // Member rows are per track, so the set collapses them to distinct albums.
                        // Ten tracks from two albums give two OR terms.
                        Set<Long> albumIds = new HashSet<>();

                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            AppSettings.checkCancelled();

                            long albumId = cursor.getLong(0);
                            albumIds.add(albumId);

                            cursor.moveToNext();
                        }

                        List<String> albumIdSelections = new ArrayList<>();
                        for (long albumId: albumIds) {
                            // Locale.ROOT keeps the digits ASCII whatever the default locale, so
                            // the selection reads like "_id=42 OR _id=57".
                            albumIdSelections.add(String.format(Locale.ROOT, "%s=%d", MediaStore.Audio.Albums._ID, albumId));
                        }
                        String selection = CommonUtils.join(albumIdSelections, " OR ");
                        // Albums are listed under the all-tracks entry's id.
                        AlbumsHandler albumsHandler = new AlbumsHandler(allMusicItem.getId(), MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, selection);
                        // A null orderBy is passed; the album order is whatever AlbumsHandler
                        // applies.
                        result.addAll(albumsHandler.browse2(null));

                        return result;
                    }
                    finally {
                        cursor.close();
                    }
                }
            };
        }
    }

    //---------------------------------------------------------------------

    class AllAlbumsHandler extends AlbumContainerHandler {

        public AllAlbumsHandler(String id) {
            super(id);
        }

        @Override
        public List<DIDLObject> browse2(SortCriterion[] orderBy) throws Exception {
           
            List<DIDLObject> result = super.browse2(orderBy);
            
            Container allArtistsItem = new Container();
            allArtistsItem.setId(containerId + "/AllAlbums");
            allArtistsItem.setSearchable(false);
            allArtistsItem.setContainerId(containerId);
            // Brackets around the title mark synthetic entries apart from real albums or artists.
            allArtistsItem.setTitle(String.format("[%s]", BubbleUpnpApp.getInstance2().getString(R.string.all_allbums)));
            allArtistsItem.setClazz(CONTAINER_CLASS);

            addContainer(result, allArtistsItem, new AlbumsHandler(allArtistsItem.getId()) {
                @Override
                public List<DIDLObject> browse2(SortCriterion[] orderBy) throws Exception {
                    List<DIDLObject> result = super.browse2(orderBy);
                    // Re-sorts the full album list by creator, overriding the order AlbumsHandler
                    // produced.
                    Collections.sort(result, DIDLOBJECT_CREATOR_COLLATOR);
                    return result;
                }
            });

            // Inserted after the parent's sort, so the all-albums entry always comes first.
            result.add(0, allArtistsItem);
            return result;
        }
        
    }

    //---------------------------------------------------------------------

    protected class ComposersBrowser extends ContainerHandler {

        ComposersBrowser(String id) {
            super(id);
        }

        @Override
        public List<DIDLObject> browse2(SortCriterion[] orderBy) throws Exception {

            // A non-null list is returned as is in place of the query; null means the query may
            // run.
            List<DIDLObject> staticItems = checkReadExternalStoragePerm(this);
            if (staticItems != null) {
                return staticItems;
            } else {

                String[] audioProjection = new String[]{
                    MediaStore.Audio.AudioColumns.COMPOSER, MediaStore.Audio.Media.ALBUM_ID
                };

                Cursor cursor = _contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioProjection, null, null, MediaStore.Audio.AudioColumns.COMPOSER + " ASC");
                AppUtils.checkCursorNotNull(cursor);

                try {
                    // Insertion order follows the cursor's COMPOSER ASC order, but the final list
                    // is re-sorted by title at the end anyway.
                    Map<String, Set<Long>> albumIdsByComposer = new LinkedHashMap<>();
                    List<DIDLObject> result = new ArrayList<DIDLObject>();
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        AppSettings.checkCancelled();

                        String composer = cursor.getString(0);
                        // Tracks with no composer are left out of the listing.
                        if (!StringUtils.isEmpty(composer)) {
                            long albumId = cursor.getLong(1);
                            Set<Long> albumIds = albumIdsByComposer.get(composer);
                            if (albumIds == null) {
                                albumIdsByComposer.put(composer, albumIds = new HashSet<>());
                            }
                            // Several tracks of the same album under one composer add that album
                            // only once.
                            albumIds.add(albumId);
                        }
                        cursor.moveToNext();
                    }
                    for (Map.Entry<String, Set<Long>> entry: albumIdsByComposer.entrySet()) {
                        AppSettings.checkCancelled();

                        final String composer = entry.getKey();
                        Set<Long> albumIds = entry.getValue();

                        Container itemContainer = new Container();

                        itemContainer.setId(containerId +  "/" + composer);
                        itemContainer.setSearchable(false);
                        itemContainer.setContainerId(containerId);
                        itemContainer.setTitle(composer);
                        itemContainer.setClazz(CONTAINER_CLASS);

                        List<String> albumIdSelections = new ArrayList<>();
                        for (long albumId: albumIds) {
                            albumIdSelections.add(String.format(Locale.ROOT, "%s=%d", MediaStore.Audio.Albums._ID, albumId));
                        }

                        String selection = CommonUtils.join(albumIdSelections, " OR ");

                        // Each composer gets albums selected by the ids collected for that
                        // composer, with an all-tracks entry in front.
                        ContainerHandler childBrowser = new AlbumsHandler(itemContainer.getId(), MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, selection) {
                            @Override
                            public List<DIDLObject> browse2(SortCriterion[] orderBy) throws Exception {
                                List<DIDLObject> result = new ArrayList<DIDLObject>();

                                Container allMusicItem = new Container();
                                allMusicItem.setId(containerId + "/all");
                                allMusicItem.setSearchable(false);
                                allMusicItem.setContainerId(containerId);
                                // Brackets around the title mark synthetic entries apart from real
                                // albums or artists.
                                allMusicItem.setTitle(String.format("[%s]", BubbleUpnpApp.getInstance2().getString(R.string.all_tracks)));
                                allMusicItem.setClazz(CONTAINER_CLASS);

                                // The composer is escaped, so a name containing a quote still
                                // forms a valid selection.
                                addContainer(result, allMusicItem, new AudioContainerHandler(allMusicItem.getId(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.AudioColumns.COMPOSER + "=" + DatabaseUtils.sqlEscapeString(composer)));
                                result.addAll(super.browse2(orderBy));
                                return result;
                            }
                        };

                        addContainer(result, itemContainer, childBrowser);
                    }

                    // Composers are re-sorted by title with the locale-aware collator.
                    Collections.sort(result, DIDLOBJECT_TITLE_COLLATOR);
                    return result;
                }
                finally {
                    cursor.close();
                }
            }
        }
    }

    //---------------------------------------------------------------------

    public interface NodeFactory {
        /**
         * Builds the handler for a child at the given path and name.
         */
        ContainerHandler create(String path, String name);
    }

    //---------------------------------------------------------------------

    class ContainerItems {
        /**
         * Pairs a container id with its listed children.
         */
        final String id;
        final List<DIDLObject> items;

        ContainerItems(String id, List<DIDLObject> items) {
            this.id = id;
            this.items = items;
        }
    }
}
