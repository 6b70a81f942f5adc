/*
 * Serves the root of a browsable content tree built from TidalClient, along with most of the
 * containers beneath it. Each ContainerHandler builds its children in browse2: list containers
 * fetch remote objects, drop excluded ones and turn the rest into DIDL containers or items,
 * pairing each container with a handler that serves that container's own browse. Track and video
 * items carry media-server URLs that point at the stream servlet with a hex token of the remote
 * id, and art URLs routed through /proxy. Static helpers classify ids by their "tidal" prefix and
 * by localized, lowercased category labels.
 */
package com.evvera.android.bubbleupnp.mediaserver;

import com.evvera.android.bubbleupnp.BubbleUpnpApp;
import com.evvera.android.bubbleupnp.AppUtils;
import com.evvera.android.bubbleupnp.mediaserver.ContentDirectoryServiceImpl.ContainerHandler;
import com.evvera.android.bubbleupnp.mediaserver.ContentDirectoryServiceImpl.SeparatorContainer;
import com.evvera.android.bubbleupnp.mediaserver.prefs.TidalPrefsActivity;
import com.evvera.android.bubbleupnp.mediaserver.servlet.TidalServlet;
import com.evvera.tidal.TidalClient;
import com.evvera.upnp.utils.didl.DIDLContainer;
import com.real1.bebin2tv.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import app.audio.CommonUtils;
import app.upnp.dlna.DlnaProtocols;

import org.apache.commons.lang3.StringUtils;
import org.jupnp.protocol.sync.ReceivingActionContext;
import org.jupnp.util.io.HexBin;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.PersonWithRole;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.container.MusicAlbum;
import org.jupnp.support.model.container.MusicArtist;
import org.jupnp.support.model.container.MusicGenre;
import org.jupnp.support.model.container.PlaylistContainer;
import org.jupnp.support.model.dlna.DLNAProfiles;
import org.jupnp.support.model.dlna.DLNAProtocolInfo;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.item.MusicTrack;
import org.jupnp.support.model.item.VideoItem;

public class TidalRootContainer extends ContainerHandler {
    private static final Logger LOG = Logger.getLogger(TidalRootContainer.class.getName());
    /**
     * Shared by every inner handler to build URLs, register child containers and create message
     * items; it is set by the constructor.
     */
    ContentDirectoryServiceImpl contentDirectory;

    /**
     * Video containers and items are left out for requests that
     * ReceivingActionContext.isPS4Request() flags; the check reads per-request context, so the
     * result can differ between calls.
     */
    private boolean isVideoEnabled() {
        return !ReceivingActionContext.isPS4Request();
    }

    /**
     * Example: "tidal/tracks/123/radio" qualifies, while an id that contains "/radio" only in the
     * middle does not.
     */
    public static boolean isRadioId(String id) {
        return isTidalId(id) && id.endsWith("/radio");
    }

    /**
     * Matches ids with exactly three slash-separated parts, such as "tidal/artists/42".
     * String.split drops trailing empty parts, so "tidal/artists/" gives two parts and is
     * rejected, while "tidal/artists/42/x" gives four.
     */
    public static boolean isArtistsContainer(DIDLContainer container) {
        String id = container.getId();
        return id.startsWith("tidal/artists/") && id.split("/").length == 3;
    }

    /**
     * True only for the album, artist and track roots (classes 1, 2 and 100); the favourite
     * playlists root from class 4 is not counted. The labels are localized, so the ids compared
     * depend on the app language.
     */
    public static boolean isTopLevelCategory(DIDLContainer container) {
        String id = container.getId();
        return id.equals(getRootIdForClass(1)) || id.equals(getRootIdForClass(2)) || id.equals(getRootIdForClass(100));
    }

    /**
     * An object counts only when its id carries the tidal prefix and the object also reports
     * itself as audio.
     */
    public static boolean isAudioItem(com.evvera.upnp.utils.didl.DIDLObject item) {
        return isTidalObject(item) && item.isAudio();
    }

    /**
     * Only the exact id "tidal", which the constructor gives this container, is the root; null is
     * accepted and returns false.
     */
    public static boolean isTidalRoot(DIDLContainer container) {
        return container != null && "tidal".equals(container.getId());
    }

    public static boolean isTidalEntry(DIDLObject item) {
        // The prefix test has no trailing slash, so the root id "tidal" itself matches, as does
        // any id starting with those letters.
        return item != null && item.getId().startsWith("tidal");
    }

    public static boolean isTidalObject(com.evvera.upnp.utils.didl.DIDLObject item) {
        return item != null && item.getId().startsWith("tidal");
    }

    public static boolean isTidalId(String id) {
        // The same prefix test for a raw id string, with null giving false.
        return id != null && id.startsWith("tidal");
    }

    public static String getRootIdOf(com.evvera.upnp.utils.didl.DIDLObject item) {
        // My mixes playlists are checked first and get null; every other object is mapped by its
        // upnp class index through getRootIdForClass, which returns null for classes it does not
        // list.
        if (isMyMixesItem(item))
            return null;
        return getRootIdForClass(item.getUpnpClassId());
    }

    /**
     * Class CONTAINER_PLAYLIST plus an id under "tidal/<my mixes label>/". The label is lowercased with
     * Locale.ROOT, so the test changes with the app language.
     */
    private static boolean isMyMixesItem(com.evvera.upnp.utils.didl.DIDLObject didl) {
        return didl.getUpnpClassId() == DIDLContainer.CONTAINER_PLAYLIST && didl.getId().startsWith(String.format("%s/%s/", "tidal", BubbleUpnpApp.getInstance2().getString(R.string.my_mixes).toLowerCase(Locale.ROOT)));
    }

    /**
     * Maps a class index to "tidal/" plus its localized label lowercased with Locale.US: 1 is
     * albums, 2 artists, 4 favourite playlists and 100 tracks; anything else gives null. Example:
     * with the albums string "Albums", index 1 gives "tidal/albums".
     */
    public static String getRootIdForClass(int upnpClassIndex) {
        String suffix;
        switch (upnpClassIndex) {
            case 1: {
                suffix = BubbleUpnpApp.getInstance2().getString(R.string.albums).toLowerCase(Locale.US);
                break;
            }
            case 4: {
                suffix = BubbleUpnpApp.getInstance2().getString(R.string.favorite_playlists).toLowerCase(Locale.US);
                break;
            }
            case 2: {
                suffix = BubbleUpnpApp.getInstance2().getString(R.string.artists).toLowerCase(Locale.US);
                break;
            }
            case 100: {
                suffix = BubbleUpnpApp.getInstance2().getString(R.string.tracks).toLowerCase(Locale.US);
                break;
            }
            default: {
                return null;
            }
        }

        return "tidal" + "/" + suffix;

    }

    public static com.joanzapata.iconify.Icon getRootCategory(com.evvera.upnp.utils.didl.DIDLObject item) {
        // Only containers whose id starts with "tidal/" are considered; substring(6) drops exactly
        // that prefix, leaving for example "albums" from "tidal/albums".
        if (item.isContainer()) {
            String id = item.getId();

            if (id.startsWith("tidal/")) {
                String suffix = id.substring(6);
                // Albums, artists, tracks and genres need the remainder to equal the lowercased
                // label, so deeper ids such as "tidal/albums/5" get no icon. The playlists test is
                // a substring check, so any remainder containing the lowercased playlists label
                // matches, including deeper ids. The first matching test wins.
                if (suffix.equals(BubbleUpnpApp.getInstance2().getString(R.string.albums).toLowerCase(Locale.US)))
                    return AppUtils.ionIcons.getAlbum();
                if (suffix.equals(BubbleUpnpApp.getInstance2().getString(R.string.artists).toLowerCase(Locale.US)))
                    return AppUtils.ionIcons.getArtist();
                if (suffix.equals(BubbleUpnpApp.getInstance2().getString(R.string.tracks).toLowerCase(Locale.US)))
                    return AppUtils.ionIcons.getTrack();
                if (suffix.contains(BubbleUpnpApp.getInstance2().getString(R.string.playlists).toLowerCase(Locale.US)))
                    return AppUtils.ionIcons.getPlaylist();
                if (suffix.equals(BubbleUpnpApp.getInstance2().getString(R.string.genres).toLowerCase(Locale.US)))
                    return AppUtils.ionIcons.getGenre();
            }
        }

        // Non-containers, ids outside "tidal/" and unmatched labels all give null.
        return null;
    }

    // strips the "_" suffix that TidalListContainer appends to container ids
    public static String getTidalId(com.evvera.upnp.utils.didl.DIDLObject item) {
        // Example: if fileNameOf yields "5678_albums", the result is "5678"; the name is cut at
        // the first underscore, and without one it is returned whole.
        String id = CommonUtils.fileNameOf(item.getId());
        int index = id.indexOf("_");
        return index != -1 ? id.substring(0, index) : id;
    }

    /** The radio of tracks like one track, which the library's track radio browses: {tracks root}/{track id}/radio. */
    static ContainerHandler createTrackRadioContainer(ContentDirectoryServiceImpl contentDirectory, String id) {
        // Precondition: id ends with "/radio". The last six characters are removed before
        // fileNameOf, so "tidal/tracks/123/radio" becomes "tidal/tracks/123".
        final String trackId = CommonUtils.fileNameOf(id.substring(0, id.length() - "/radio".length()));
        // The source is Void and null because the track id is captured in trackId; the full radio
        // id becomes the handler's own id.
        return new TidalTracksContainer<Void>(contentDirectory, null, id) {
            @Override protected List<TidalClient.TidalTrack> fetchItems(Void v) {
                return BubbleUpnpApp.getInstance2().getTidalClient().getTrackRadio(trackId);
            }
        };
    }

    /**
     * The root container always gets the id "tidal", which isTidalRoot tests for.
     */
    public TidalRootContainer(ContentDirectoryServiceImpl contentDirectory) {
        super("tidal");
        this.contentDirectory = contentDirectory;
    }

    /**
     * Builds a one-off search container with a fixed id and browses it at once with no sort order;
     * the constructor takes byArtist before exactMatch, the reverse of this method's parameters.
     */
    public List<DIDLObject> searchAlbums(String query, boolean exactMatch, boolean byArtist) throws Exception {
        LOG.info("tidal: searchAlbums");
        return new SearchAlbumsContainer(this, "tidal/search/albums", query, byArtist, exactMatch).browse2(null);
    }

    /**
     * Same one-off pattern as searchAlbums, under the fixed id "tidal/search/artists".
     */
    public List<DIDLObject> searchArtists(String query) throws Exception {
        LOG.info("tidal: searchArtists");
        return new SearchArtistsContainer(this, "tidal/search/artists", query).browse2(null);
    }

    /**
     * Remote search results are narrowed further. Only titles containing the query, compared
     * case-insensitively under Locale.US, are kept. Tracks with StringUtils.isEmpty(title) or streamReady false
     * are dropped.
     */
    public List<DIDLObject> searchTracks2(String query) throws Exception {
        LOG.info("tidal: searchTracks");
        // Uses the same fixed id as searchTracksByArtist, so track items from both searches get
        // ids under "tidal/search/tracks".
        return new TidalTracksContainer<Void>(contentDirectory, null, "tidal/search/tracks") {
            @Override protected List<TidalClient.TidalTrack> fetchItems(Void v) {
                return BubbleUpnpApp.getInstance2().getTidalClient().searchTracks(query);
            }

            @Override protected boolean isExcluded(TidalClient.TidalTrack tidalTrack) {
                return super.isExcluded(tidalTrack) || StringUtils.isEmpty(tidalTrack.title) || !tidalTrack.title.toLowerCase(Locale.US).contains(query.toLowerCase(Locale.US));
            }
        }.browse2(null);
    }

    /**
     * Searches tracks with the same remote query as searchTracks2 but keeps only tracks whose
     * artist name contains the query, case-insensitively under Locale.US. Tracks with no artist,
     * no artist name, an empty title or streamReady false are dropped. Example: the query "davis"
     * keeps any track by "Miles Davis" that has a title.
     */
    public List<DIDLObject> searchTracksByArtist(String query) throws Exception {
        LOG.info("tidal: searchTracksArtist");
        return new TidalTracksContainer<Void>(contentDirectory, null, "tidal/search/tracks") {
            @Override protected List<TidalClient.TidalTrack> fetchItems(Void v) {
                return BubbleUpnpApp.getInstance2().getTidalClient().searchTracks(query);
            }

            @Override protected boolean isExcluded(TidalClient.TidalTrack tidalTrack) {
                TidalClient.TidalArtist artist = tidalTrack.artist;
                return super.isExcluded(tidalTrack) || StringUtils.isEmpty(tidalTrack.title) || artist == null || artist.name == null || !artist.name.toLowerCase(Locale.US).contains(query.toLowerCase(Locale.US));
            }
        }.browse2(null);
    }

    /**
     * Base for handlers whose child container ids may carry an "_" plus a suffix; it is an inner
     * class, so each instance belongs to a TidalRootContainer.
     */
    abstract class TidalListContainer<T> extends ContainerHandler {
        /**
         * Set by addFilteredContainer to the lowercased group label; null leaves child container
         * ids unchanged.
         */
        String suffix;

        public TidalListContainer() {
            super();
        }

        TidalListContainer(String id) {
            super(id);
        }

        public void setSuffix(String suffix) {
            this.suffix = suffix;
        }
    }

    /**
     * Generic list of leaf entries. T is the source the fetch is keyed on (an album, playlist, mix
     * or Void), B the remote entry type and A the DIDL item type produced. It is static, so
     * subclasses hold their own contentDirectory or, as TidalVideosContainer does, are inner
     * classes that call root methods.
     */
    private abstract static class TidalItemsContainer<T, A extends Item, B> extends ContainerHandler {
        /**
         * Fixed at construction and handed to every fetchItems and createItem call; it is null for
         * anonymous subclasses that capture their key instead.
         */
        private final T source;

        protected abstract List<B> fetchItems(T t);

        protected abstract A createItem(B b, T t);

        /**
         * Hook for entries that should appear as a container rather than an item, such as album
         * volume separators; returning null means createItem is used.
         */
        protected Container createContainer(B b) {
            return null;
        }

        protected boolean isExcluded(B b) {
            return false;
        }

        public TidalItemsContainer(T source) {
            this.source = source;
        }

        public TidalItemsContainer(T source, String id) {
            super(id);
            this.source = source;
        }

        /**
         * Each fetched entry is skipped if excluded, and otherwise offered to createContainer
         * first, then to createItem only when that returns null. Null items are dropped, so
         * entries missing an id or title appear only as a log line. Order follows fetchItems,
         * orderby is not used, and unlike AbstractTidalContainer.browse2 there is no canBrowse()
         * or session check.
         */
        public List<DIDLObject> browse2(SortCriterion[] orderby) throws Exception {
            List<DIDLObject> didlObjects = new ArrayList<DIDLObject>();
            BubbleUpnpApp.getInstance2().getTidalClient();

            for (B b : fetchItems(source)) {
                if (isExcluded(b))
                    continue;

                Container container = createContainer(b);
                if (container == null) {
                    A a = createItem(b, source);
                    if (a != null) {
                        didlObjects.add(a);
                    }
                } else {
                    didlObjects.add(container);
                }
            }

            return didlObjects;
        }
    }


    /**
     * An inner class, so createItem can call the root's toVideoItem; the source argument plays no
     * part in building items.
     */
    private abstract class TidalVideosContainer<T> extends TidalItemsContainer<T, VideoItem, TidalClient.TidalVideo> {
        public TidalVideosContainer(T source) {
            super(source);
        }

        @Override public VideoItem createItem(TidalClient.TidalVideo video, T _unused) {
            return toVideoItem(video);
        }
    }

    /**
     * Base for lists whose entries become containers with their own handlers; browse2 converts
     * each entry by its runtime type through createDIDLObject. It is an inner class, so it reads
     * the root's contentDirectory directly.
     */
    abstract class AbstractTidalContainer<T> extends TidalListContainer {
        /**
         * Called once per browse2 call, and the result is iterated directly, so it must not be
         * null.
         */
        protected abstract List<T> fetchItems();
        /**
         * Called only for entries that became Containers, after their id has received any suffix;
         * the returned handler is then given that id.
         */
        protected abstract ContainerHandler createHandler(T t);

        public AbstractTidalContainer() {
            super();
        }

        public AbstractTidalContainer(String id) {
            super(id);
        }

        /**
         * The id is containerId plus "/" plus the artist id, so the same artist gets different ids
         * under different lists. Both the full-size and the JPEG_TN art URLs go through
         * getProxyArtUrl, which passes null through.
         */
        private Container createArtistContainer(TidalClient.TidalArtist artist) {
            if (StringUtils.isEmpty(artist.id)) {
                LOG.warning("Tidal: discarding artist with no id: " + artist.name);
                return null;
            }

            if (StringUtils.isEmpty(artist.name)) {
                LOG.warning("Tidal: discarding artist with no name: " + artist.id);
                return null;
            }

            String id = containerId + "/" + artist.id;

            MusicArtist container = new MusicArtist(id, containerId, artist.name, null, null);
            MediaItemMetadata.addAlbumArtUri(container, getProxyArtUrl(contentDirectory, artist.getAlbumArtUrl()), null);
            MediaItemMetadata.addAlbumArtUri(container, getProxyArtUrl(contentDirectory, artist.getThumbnailAlbumArtUrl()), DLNAProfiles.JPEG_TN);

            return container;
        }

        /**
         * Id and title are required; the artist is optional and only logged when missing. The
         * AlbumArtist role is set only when StringUtils.isNotEmpty(artistName). HI_RES albums get the Tidal metadata
         * flag.
         */
        protected MusicAlbum createAlbumContainer(TidalClient.TidalAlbum album) {
            if (StringUtils.isEmpty(album.id)) {
                LOG.warning(String.format("Tidal: discarding album with no id (title: %s)", album.title));
                return null;
            }

            if (StringUtils.isEmpty(album.title)) {
                LOG.warning(String.format("Tidal: discarding album with no title (id: %s)", album.id));
                return null;
            }

            String artistName = null;

            // A missing artist only logs a warning; the album is kept with a null artist name and
            // no AlbumArtist role.
            if (album.artist == null)
                LOG.warning(String.format("Tidal: album has no artist (id: %s)", album.id));
            else
                artistName = album.artist.name;

            // Example: containerId "tidal/albums" and album id "99" give "tidal/albums/99".
            String id = containerId + "/" + album.id;

            MusicAlbum container = new MusicAlbum(id, containerId, album.title, artistName, null);

            if (StringUtils.isNotEmpty(artistName))
                container.setArtists(new PersonWithRole[]{new PersonWithRole(artistName, "AlbumArtist")});


            if (!StringUtils.isEmpty(album.releaseDate)) {
                container.setDate(album.releaseDate);
            }

            if (!StringUtils.isEmpty(album.description)) {
                container.setLongDescription(album.description);
            }

            MediaItemMetadata.addAlbumArtUri(container, getProxyArtUrl(contentDirectory, album.getAlbumArtUrl()), null);
            MediaItemMetadata.addAlbumArtUri(container, getProxyArtUrl(contentDirectory, album.getThumbnailAlbumArtUrl()), DLNAProfiles.JPEG_TN);
            if (!StringUtils.isEmpty(album.genre)) {
                container.setGenres(new String[] {album.genre});
            }

            // Only the exact string "HI_RES" adds the extra metadata; any other audioQuality value
            // adds nothing.
            if ("HI_RES".equals(album.audioQuality)) {
                contentDirectory.addTidalMetadata(container, true);
            }

            return container;
        }

        /**
         * Playlists are keyed by uuid, not by id: the container id is containerId plus "/" plus
         * the uuid, and PlaylistTracksContainer later fetches by the same uuid.
         */
        protected PlaylistContainer createPlaylistContainer(TidalClient.TidalPlaylist playlist) {
            if (StringUtils.isEmpty(playlist.uuid)) {
                LOG.warning(String.format("Tidal: discarding playlist with no uuid (title: %s)", playlist.title));
                return null;
            }

            if (StringUtils.isEmpty(playlist.title)) {
                LOG.warning(String.format("Tidal: discarding playlist with no title (uuid: %s)", playlist.uuid));
                return null;
            }

            String id = containerId + "/" + playlist.uuid;

            PlaylistContainer container = new PlaylistContainer(id, containerId, playlist.title, null, null);
            MediaItemMetadata.addAlbumArtUri(container, getProxyArtUrl(contentDirectory, playlist.getAlbumArtUrl()), null);
            MediaItemMetadata.addAlbumArtUri(container, getProxyArtUrl(contentDirectory, playlist.getThumbnailAlbumArtUrl()), DLNAProfiles.JPEG_TN);
            if (!StringUtils.isEmpty(playlist.description))
                container.setLongDescription(playlist.description);

            return container;
        }


        /**
         * Both name and path are required because the path becomes the id segment and, for the
         * genre children, the request key.
         */
        private Container createGenreContainer(TidalClient.TidalGenre aGenre) {
            if (StringUtils.isEmpty(aGenre.name) || StringUtils.isEmpty(aGenre.path)) {
                LOG.warning("Tidal: discarding genre with empty name or path");
                return null;
            }

            String id = containerId + "/" + aGenre.path;

            Container container;
            // An exact class check: a plain TidalGenre becomes a MusicGenre, while any subclass
            // instance is shown as a generic container of
            // ContentDirectoryServiceImpl.CONTAINER_CLASS.
            if (aGenre.getClass() == TidalClient.TidalGenre.class)
                container = new MusicGenre(id, containerId, aGenre.name, null, null);
            else
                container = new Container(id, containerId, aGenre.name, null, ContentDirectoryServiceImpl.CONTAINER_CLASS, null);

            MediaItemMetadata.addAlbumArtUri(container, getProxyArtUrl(contentDirectory, aGenre.getAlbumArtUrl()), null);

            return container;

        }

        protected PlaylistContainer createMyMixContainer(TidalClient.TidalMyMixItem mix) {
            String title = mix.title;
            if (StringUtils.isEmpty(mix.id)) {
                LOG.warning(String.format("Tidal: discarding my mix with no id (title: %s)", title));
                return null;
            }

            if (StringUtils.isEmpty(title)) {
                LOG.warning(String.format("Tidal: discarding my mix with no title (id: %s)", mix.id));
                return null;
            }

            // Example: title "Daily" with subTitle "Mix 3" becomes "Daily (Mix 3)", and the
            // subtitle is also set as the description; without a subtitle the title is used as is.
            if (!StringUtils.isEmpty(mix.subTitle))
                title = String.format("%s (%s)", title, mix.subTitle);

            String id = containerId + "/" + mix.id;
            PlaylistContainer container = new PlaylistContainer(id, containerId, title, null, null);

            if (!StringUtils.isEmpty(mix.subTitle))
                container.setDescription(mix.subTitle);

            MediaItemMetadata.addAlbumArtUri(container, getProxyArtUrl(contentDirectory, mix.getAlbumArtUrl()), null);
            MediaItemMetadata.addAlbumArtUri(container, getProxyArtUrl(contentDirectory, mix.getThumbnailAlbumArtUrl()), DLNAProfiles.JPEG_TN);

            return container;
        }

        /**
         * Dispatches on runtime type in a fixed order (album, playlist, genre, artist, my mix),
         * and the first match wins; any other type yields null, and browse2 then skips the entry.
         * PromotionsContainer overrides this.
         */
        protected DIDLObject createDIDLObject(Object arg) {
            if (arg instanceof TidalClient.TidalAlbum)
                return createAlbumContainer((TidalClient.TidalAlbum)arg);
            if (arg instanceof TidalClient.TidalPlaylist)
                return createPlaylistContainer((TidalClient.TidalPlaylist)arg);
            if (arg instanceof TidalClient.TidalGenre)
                return createGenreContainer((TidalClient.TidalGenre)arg);
            if (arg instanceof TidalClient.TidalArtist)
                return createArtistContainer((TidalClient.TidalArtist)arg);
            if (arg instanceof TidalClient.TidalMyMixItem)
                return createMyMixContainer((TidalClient.TidalMyMixItem)arg);

            return null;
        }

        @Override
        public List<DIDLObject> browse2(SortCriterion[] orderby) throws Exception {
            // The list is built in full here: fetching and handler creation happen now, while each
            // child's own contents are fetched only when its handler browses.
            List<DIDLObject> didlObjects = new ArrayList<DIDLObject>();
            TidalClient client = BubbleUpnpApp.getInstance2().getTidalClient();
            // Without canBrowse() or a session the list is empty; unlike the root browse2, no
            // login is attempted here.
            if (!canBrowse() || !client.hasSession()) {
                return didlObjects;
            }

            // fetchItems is called once per browse2 call, and its result is not cached here.
            Object unchecked = fetchItems();
            for (Object object : (List<Object>)unchecked) {
                if (isExcluded((T)object))
                    continue;

                DIDLObject didlObject = createDIDLObject(object);

                if (didlObject instanceof Container) {
                    final Container container = (Container) didlObject;
                    if (suffix != null) {
                        // Example: id "tidal/x/42" with the suffix "albums" becomes
                        // "tidal/x/42_albums". The suffix keeps one entry distinct when it appears
                        // in several filtered groups of the same parent, and getTidalId strips it
                        // again.
                        container.setId(container.getId() + "_" + suffix);
                    }

                    ContainerHandler handler = createHandler((T) object);
                    // The handler takes the final id, so its own children are parented under the
                    // suffixed id.
                    handler.setId(container.getId());
                    contentDirectory.addContainer(didlObjects, container, handler);
                } else if (didlObject != null) {
                    didlObjects.add(didlObject);
                }
            }

            return didlObjects;
        }

        protected boolean isExcluded(T item) {
            return false;
        }
    }

    /**
     * Fetches a playlist's tracks by its uuid through the client; items are built by the inherited
     * createItem.
     */
    public static class PlaylistTracksContainer extends TidalTracksContainer<TidalClient.TidalPlaylist> {
        public PlaylistTracksContainer(ContentDirectoryServiceImpl contentDirectory, TidalClient.TidalPlaylist playlist) {
            super(contentDirectory, playlist);
        }


        @Override protected List<TidalClient.TidalTrack> fetchItems(TidalClient.TidalPlaylist source) {
            return BubbleUpnpApp.getInstance2().getTidalClient().getPlaylistTracks(source.uuid);
        }
    }

    /**
     * Album track list that can interleave volume headers; the two-argument constructor turns them
     * on.
     */
    public static class AlbumTracksContainer extends TidalTracksContainer<TidalClient.TidalAlbum> {

        final boolean showSeparators;

        public AlbumTracksContainer(ContentDirectoryServiceImpl contentDirectory, TidalClient.TidalAlbum album) {
            this(contentDirectory, album, true);
        }

        public AlbumTracksContainer(ContentDirectoryServiceImpl contentDirectory, TidalClient.TidalAlbum album, boolean showSeparators) {
            super(contentDirectory, album);
            this.showSeparators = showSeparators;
        }

        /**
         * Tracks take the album's release date and genre, which the base createItem does not set;
         * a null base result is passed through unchanged.
         */
        @Override protected MusicTrack createItem(TidalClient.TidalTrack track, TidalClient.TidalAlbum album) {
            MusicTrack musicTrack = super.createItem(track, album);
            if (musicTrack == null)
                return null;

            if (!StringUtils.isEmpty(album.releaseDate)) {
                musicTrack.setDate(album.releaseDate);
            }

            if (!StringUtils.isEmpty(album.genre)) {
                musicTrack.setGenres(new String[] {album.genre});
            }

            return musicTrack;
        }

        /**
         * Keyed by album id, which createAlbumContainer has already required to be non-empty.
         */
        @Override protected List<TidalClient.TidalTrack> fetchItems(TidalClient.TidalAlbum source) {
            return BubbleUpnpApp.getInstance2().getTidalClient().getAlbumTracks(source.id);
        }

        @Override protected Container createContainer(TidalClient.TidalTrack track) {
            if (showSeparators) {
                if (track instanceof TidalClient.TidalTrackSeparator) {
                    // Example: with volumeNumber 2 and a tidal_volume string of "Volume", the
                    // header is titled "Volume 2" and gets the id "separator/" + containerId +
                    // "/Volume 2". Locale.ROOT keeps the number in ASCII digits.
                    String title = String.format(Locale.ROOT, "%s %d", BubbleUpnpApp.getInstance2().getString(R.string.tidal_volume), track.volumeNumber);

                    String separatorId = String.format("%s%s/%s", "separator/", containerId, title);
                    // Returning a container stops browse2 from also calling createItem for the
                    // separator; with showSeparators false, separators reach createItem like
                    // ordinary tracks.
                    return new Container(separatorId, containerId, title, null, ContentDirectoryServiceImpl.CONTAINER_CLASS, null);
                }
            }

            return null;
        }
    }

    /**
     * Static base for track lists: converts each remote track into a MusicTrack with one or two
     * stream resources and drops tracks whose stream is explicitly not ready. Subclasses supply
     * fetchItems and may override isExcluded or the item hooks.
     */
    public static abstract class TidalTracksContainer<T> extends TidalItemsContainer<T, MusicTrack, TidalClient.TidalTrack> {
        /**
         * Held separately because this class is static and cannot reach the root's field; it is
         * used for stream and art URLs and for extra metadata.
         */
        final ContentDirectoryServiceImpl contentDirectory;

        protected abstract List<TidalClient.TidalTrack> fetchItems(T source);

        public TidalTracksContainer(ContentDirectoryServiceImpl contentDirectory, T source) {
            super(source);
            this.contentDirectory = contentDirectory;
        }

        public TidalTracksContainer(ContentDirectoryServiceImpl contentDirectory, T source, String id) {
            super(source, id);
            this.contentDirectory = contentDirectory;
        }

        @Override protected MusicTrack createItem(TidalClient.TidalTrack track, T source) {
            // Id and title are both required; a track missing either is logged and returns null,
            // which browse2 skips.
            if (StringUtils.isEmpty(track.id)) {
                LOG.warning(String.format("Tidal: discarding track with no id (title: %s)", track.title));
                return null;
            }

            if (StringUtils.isEmpty(track.title)) {
                LOG.warning(String.format("Tidal: discarding track with no title (id: %s)", track.id));
                return null;
            }

            List<Res> resources = new ArrayList<Res>();

            boolean flacEnabled = true;
            boolean m4aEnabled = true;

            // Local requests list both FLAC and M4A resources. Remote requests get exactly one,
            // chosen from the quality preference after clampAudioQuality: "LOSSLESS" gives FLAC
            // only, and any other value gives M4A only.
            if (ReceivingActionContext.isRemoteRequest()) {
                String quality = TidalPrefsActivity.getQuality(BubbleUpnpApp.getInstance2());
                quality = BubbleUpnpApp.getInstance2().getTidalClient().clampAudioQuality(quality);

                flacEnabled = "LOSSLESS".equals(quality);
                m4aEnabled = !flacEnabled;
            }

            // The token is the hex form of the id's UTF-8 bytes, so any id becomes plain hex
            // digits in the URL path; for example, id "12" gives the digits 3132.
            String streamToken = toStreamToken(track.id);

            String duration = null;
            // The duration is scaled by 1000 before formatting, so 245 becomes 245000; a null
            // duration leaves the resources without one.
            if (track.duration != null)
                duration = MediaItemMetadata.formatDuration(track.duration * 1000);

            if (flacEnabled) {
                DLNAProtocolInfo protocolInfo = DlnaProtocols.getProtocolInfo("audio/x-flac");
                String extension = app.audio.AudioFormats.getExtensionByMime("audio/x-flac");
                // The URL path is the servlet's stream segment, the token and the extension for
                // the MIME type; the 2 channels, 16 bits and 44100 Hz set below are fixed values,
                // not read from the track.
                String url = contentDirectory.getMediaServer().buildUrl(String.format("%s/%s.%s", TidalServlet.getStreamPathSegment(), streamToken, extension), null, "audio/x-flac", false);
                Res resource = new Res(protocolInfo, null, duration, null, url);
                resource.setNrAudioChannels(2L);
                resource.setBitsPerSample(16L);
                resource.setSampleFrequency(44100L);
                resources.add(resource);
            }

            if (m4aEnabled) {
                // Requests flagged by isPS4Request() get the MIME type "audio/x-m4a" and all
                // others "audio/m4a", which also changes the extension looked up for the URL.
                String mime = ReceivingActionContext.isPS4Request() ? "audio/x-m4a" : "audio/m4a";
                DLNAProtocolInfo protocolInfo = DlnaProtocols.getProtocolInfo(mime);

                String extension = app.audio.AudioFormats.getExtensionByMime(mime);
                String url = contentDirectory.getMediaServer().buildUrl(String.format("%s/%s.%s", TidalServlet.getStreamPathSegment(), streamToken, extension), null, mime, false);
                Res resource = new Res(protocolInfo, null, duration, null, url);
                resource.setNrAudioChannels(2L);
                resource.setBitsPerSample(16L);
                resource.setSampleFrequency(44100L);
                // 320 * 1000 / 8 = 40000, which is 320 kbit/s expressed in bytes per second, the
                // unit of the DIDL-Lite res bitrate attribute; the FLAC resource carries no
                // bitrate.
                resource.setBitrate(320L * 1000 / 8);
                resources.add(resource);
            }

            String artistName = (track.artist == null) ? null : track.artist.name;

            String id = containerId + "/" + track.id;

            // The item id is containerId plus "/" plus the track id, so the same track gets a
            // different id in each list that shows it.
            MusicTrack mediaTrack = new MusicTrack(id, containerId, track.title, artistName, (track.album == null) ? null : track.album.title, new PersonWithRole(artistName), resources.toArray(new Res[0]));
            if (track.album != null) {
                MediaItemMetadata.addAlbumArtUri(mediaTrack, getProxyArtUrl(contentDirectory, track.album.getAlbumArtUrl()), null);
                MediaItemMetadata.addAlbumArtUri(mediaTrack, getProxyArtUrl(contentDirectory, track.album.getThumbnailAlbumArtUrl()), DLNAProfiles.JPEG_TN);
            }

            // Track numbers of zero or less are not written.
            if (track.trackNumber != null && track.trackNumber > 0)
                MediaItemMetadata.addOriginalTrackNumber(mediaTrack, track.trackNumber);

            // ReplayGain data is added only when both the gain and the peak are present.
            if (track.replayGain != null && track.peak != null) {
                contentDirectory.addReplayGainMetadata(mediaTrack, track.replayGain, track.peak);
            }

            if ("HI_RES".equals(track.audioQuality)) {
                contentDirectory.addTidalMetadata(mediaTrack, true);
            }
            return mediaTrack;

        }

        @Override protected boolean isExcluded(TidalClient.TidalTrack track) {
            // Only an explicit false excludes a track; a null streamReady keeps it.
            boolean excluded = track.streamReady != null && !track.streamReady;
            if (excluded) {
                LOG.info(String.format("Tidal: excluded track '%s': stream not ready", track.title));
            }
            return excluded;
        }
    }

    /**
     * Builds an artist page. It holds all albums (split into main albums, EPs and singles, and
     * compilations), top tracks, radio, videos when enabled, and playlists including and created
     * by the artist, followed inline by the account's favourite albums and tracks by this artist.
     */
    public class ArtistContainer extends ContainerHandler {
        final TidalClient.TidalArtist artist;

        TidalRootContainer getRoot() {
            return TidalRootContainer.this;
        }

        public List<DIDLObject> browse2(SortCriterion[] orderby) throws Exception {
            List<DIDLObject> didlObjects = new ArrayList<DIDLObject>();

            // The all-albums child browses the three album types at once through
            // addFilteredContainer, so each type appears as a separated or title-prefixed group in
            // one flat list, and types with no albums are left out.
            contentDirectory.addContainer(didlObjects, containerId, BubbleUpnpApp.getInstance2().getString(R.string.all_allbums), new ContainerHandler() {
                @Override public List<DIDLObject> browse2(SortCriterion[] orderby) throws Exception {
                    List<DIDLObject> didlObjects = new ArrayList<DIDLObject>();


                    // containerId here is the anonymous handler's own id, so the albums are
                    // parented under the all-albums entry rather than under the artist.
                    addFilteredContainer(didlObjects, BubbleUpnpApp.getInstance2().getString(R.string.main_albums), containerId, getRoot().new ArtistAlbumsContainer(artist, "ALBUMS"));
                    addFilteredContainer(didlObjects, BubbleUpnpApp.getInstance2().getString(R.string.ep_and_singles), containerId, getRoot().new ArtistAlbumsContainer(artist, "EPSANDSINGLES"));
                    addFilteredContainer(didlObjects, BubbleUpnpApp.getInstance2().getString(R.string.compilations), containerId, getRoot().new ArtistAlbumsContainer(artist, "COMPILATIONS"));

                    return didlObjects;
                }
            });

            // Top tracks and radio are each fetched by artist id only when their own container is
            // browsed.
            contentDirectory.addContainer(didlObjects, containerId, BubbleUpnpApp.getInstance2().getString(R.string.top_tracks), new TidalTracksContainer<Void>(contentDirectory, null) {
                @Override protected List<TidalClient.TidalTrack> fetchItems(Void dummy) {
                    return BubbleUpnpApp.getInstance2().getTidalClient().getArtistTopTracks(artist.id);
                }
            });

            contentDirectory.addContainer(didlObjects, containerId, BubbleUpnpApp.getInstance2().getString(R.string.radio), new TidalTracksContainer<Void>(contentDirectory, null) {
                @Override protected List<TidalClient.TidalTrack> fetchItems(Void dummy) {
                    return BubbleUpnpApp.getInstance2().getTidalClient().getArtistRadio(artist.id);
                }
            });

            if (isVideoEnabled()) {
                contentDirectory.addContainer(didlObjects, containerId, BubbleUpnpApp.getInstance2().getString(R.string.videos), new TidalVideosContainer<Void>(null) {
                    @Override protected List<TidalClient.TidalVideo> fetchItems(Void dummy) {
                        return BubbleUpnpApp.getInstance2().getTidalClient().getArtistVideos(artist.id);
                    }
                }, true);
            }

            contentDirectory.addContainer(didlObjects, containerId, BubbleUpnpApp.getInstance2().getString(R.string.playlists_including_artist), new AbstractTidalContainer<TidalClient.TidalPlaylist>() {
                @Override protected List<TidalClient.TidalPlaylist> fetchItems() {
                    return BubbleUpnpApp.getInstance2().getTidalClient().getArtistPlaylistsIncluding(artist.id);
                }

                @Override protected ContainerHandler createHandler(TidalClient.TidalPlaylist playlist) {
                    return new PlaylistTracksContainer(contentDirectory, playlist);
                }
            }, true);

            contentDirectory.addContainer(didlObjects, containerId, BubbleUpnpApp.getInstance2().getString(R.string.playlists_created_by_artist), new AbstractTidalContainer<TidalClient.TidalPlaylist>() {
                @Override protected List<TidalClient.TidalPlaylist> fetchItems() {
                    return BubbleUpnpApp.getInstance2().getTidalClient().getArtistPlaylistsCreatedBy(artist.id);
                }

                @Override protected ContainerHandler createHandler(TidalClient.TidalPlaylist playlist) {
                    return new PlaylistTracksContainer(contentDirectory, playlist);
                }
            }, true);

            // Favourites are matched to this artist by exact, case-sensitive name equality, so
            // this part is skipped when the artist has no name.
            if (artist.name != null) {
                ContainerHandler containerHandler = new FavoriteAlbumsContainer() {
                    @Override protected List<TidalClient.TidalAlbum> fetchItems() {
                        List<TidalClient.TidalAlbum> ret = new ArrayList<TidalClient.TidalAlbum>();
                        for (TidalClient.TidalAlbum album : super.fetchItems()) {
                            if (album.artist != null && artist.name.equals(album.artist.name))
                                ret.add(album);
                        }
                        return ret;
                    }
                };

                // The handler is given the artist's id, so the favourite albums are created as
                // children of this artist container. They are browsed now and inlined rather than
                // added as a sub-container, and both favourite lists are sorted by title with
                // DIDLOBJECT_TITLE_COLLATOR.
                containerHandler.setId(containerId);
                List<DIDLObject> objects = containerHandler.browse2(null);
                if (!objects.isEmpty()) {
                    // A separator is added only when isAccessAllowed(); otherwise the items follow
                    // the earlier containers with no header.
                    if (isAccessAllowed())
                        didlObjects.add(new SeparatorContainer(containerId, BubbleUpnpApp.getInstance2().getString(R.string.my_albums)));
                    Collections.sort(objects, ContentDirectoryServiceImpl.DIDLOBJECT_TITLE_COLLATOR);
                    didlObjects.addAll(objects);
                }

                // Same pattern for favourite tracks, which are fetched in full and filtered by
                // artist name on each browse.
                containerHandler = new TidalTracksContainer<Void>(contentDirectory, null) {
                    @Override protected List<TidalClient.TidalTrack> fetchItems(Void dummy) {
                        List<TidalClient.TidalTrack> ret = new ArrayList<TidalClient.TidalTrack>();
                        for (TidalClient.TidalTrack track : BubbleUpnpApp.getInstance2().getTidalClient().getFavoriteTracks()) {
                            if (track.artist != null && artist.name.equals(track.artist.name))
                                ret.add(track);
                        }
                        return ret;
                    }
                };

                containerHandler.setId(containerId);
                objects = containerHandler.browse2(null);
                if (!objects.isEmpty()) {
                    if (isAccessAllowed())
                        didlObjects.add(new SeparatorContainer(containerId, BubbleUpnpApp.getInstance2().getString(R.string.my_tracks)));
                    Collections.sort(objects, ContentDirectoryServiceImpl.DIDLOBJECT_TITLE_COLLATOR);
                    didlObjects.addAll(objects);
                }
            }

            return didlObjects;
        }

        ArtistContainer(TidalClient.TidalArtist artist) {
            this.artist = artist;
        }
    }

    /**
     * albumType is passed to getArtistAlbums as is; ArtistContainer uses "ALBUMS", "EPSANDSINGLES"
     * and "COMPILATIONS".
     */
    private class ArtistAlbumsContainer extends AbstractTidalContainer<TidalClient.TidalAlbum> {
        final TidalClient.TidalArtist artist;
        final String albumType;

        protected List<TidalClient.TidalAlbum> fetchItems() {
            return BubbleUpnpApp.getInstance2().getTidalClient().getArtistAlbums(artist.id, albumType);
        }

        protected ContainerHandler createHandler(TidalClient.TidalAlbum album) {
            return new AlbumTracksContainer(contentDirectory, album);
        }

        public ArtistAlbumsContainer(TidalClient.TidalArtist artist, String albumType) {
            super();
            this.artist = artist;
            this.albumType = albumType;
        }
    }

    /**
     * Lists all favourite albums; the root shows it directly, and ArtistContainer subclasses it to
     * keep only one artist's albums.
     */
    private class FavoriteAlbumsContainer extends AbstractTidalContainer<TidalClient.TidalAlbum> {
        protected List<TidalClient.TidalAlbum> fetchItems() {
            return BubbleUpnpApp.getInstance2().getTidalClient().getFavoriteAlbums();
        }

        protected ContainerHandler createHandler(TidalClient.TidalAlbum album) {
            return new AlbumTracksContainer(contentDirectory, album);
        }
    }

    public class GenresContainer extends AbstractTidalContainer<TidalClient.TidalGenre> {
        /**
         * Read once when the GenresContainer is created and shared, through this object, with
         * every GenreDetailContainer and its children.
         */
        final TidalClient.TidalNoSession noSession = BubbleUpnpApp.getInstance2().getTidalClient().tidalNoSession;

        /**
         * Exposed so that the genre children, which are top-level classes, can construct inner
         * containers and reach contentDirectory.
         */
        TidalRootContainer getRoot() {
            return TidalRootContainer.this;
        }

        protected List<TidalClient.TidalGenre> fetchItems() {
            return noSession.getGenres();
        }

        protected ContainerHandler createHandler(TidalClient.TidalGenre genre) {
            return new GenreDetailContainer(this, genre);
        }
    }

    /**
     * Keeps only entries of type "video" that have a non-null item from a mix's list; each becomes
     * a video item through toVideoItem.
     */
    public class MyMixVideosContainer extends TidalVideosContainer<TidalClient.TidalMyMixItem> {
        public MyMixVideosContainer(TidalClient.TidalMyMixItem item) {
            super(item);
        }

        @Override protected List<TidalClient.TidalVideo> fetchItems(TidalClient.TidalMyMixItem myMixItem) {
            List<TidalClient.TidalVideo> ret = new ArrayList<TidalClient.TidalVideo>();
            for (TidalClient.TidalVideoMyMixesItem item : BubbleUpnpApp.getInstance2().getTidalClient().getVideoMyMixTracks(myMixItem.id)) {
                if ("video".equals(item.type) && item.item != null)
                    ret.add(item.item);
            }
            return ret;
        }
    }

    /**
     * Counterpart for music mixes: keeps only entries of type "track" that have a non-null item.
     */
    public static class MyMixTracksContainer extends TidalTracksContainer<TidalClient.TidalMyMixItem> {
        public MyMixTracksContainer(ContentDirectoryServiceImpl contentDirectory, TidalClient.TidalMyMixItem item) {
            super(contentDirectory, item);
        }

        @Override protected List<TidalClient.TidalTrack> fetchItems(TidalClient.TidalMyMixItem myMixItem) {
            List<TidalClient.TidalTrack> ret = new ArrayList<TidalClient.TidalTrack>();
            for (TidalClient.TidalMusicMyMixesItem item : BubbleUpnpApp.getInstance2().getTidalClient().getMusicMyMixTracks(myMixItem.id)) {
                if ("track".equals(item.type) && item.item != null)
                    ret.add(item.item);
            }
            return ret;
        }
    }


    /**
     * Builds the what's-new page as up to four flat groups (albums, tracks, playlists and videos),
     * each listing the featured categories that have that kind of content; every group fetches the
     * category list separately.
     */
    public class FeaturedContainer extends ContainerHandler {
        final TidalClient.TidalNoSession noSession = BubbleUpnpApp.getInstance2().getTidalClient().tidalNoSession;

        public List<DIDLObject> browse2(SortCriterion[] orderby) throws Exception {
            ArrayList<DIDLObject> didlObjects = new ArrayList<DIDLObject>();

            // Each group is browsed now through addFilteredContainer, so its category containers
            // get ids suffixed with the group label, which keeps a category that appears in
            // several groups distinct.
            addFilteredContainer(didlObjects, BubbleUpnpApp.getInstance2().getString(R.string.albums), containerId, new AbstractTidalContainer<TidalClient.TidalFeatureCategory>() {
                @Override protected List<TidalClient.TidalFeatureCategory> fetchItems() {
                    return noSession.getFeaturedCategories();
                }

                @Override protected ContainerHandler createHandler(final TidalClient.TidalFeatureCategory category) {
                    return new AbstractTidalContainer<TidalClient.TidalAlbum>() {
                        @Override protected List<TidalClient.TidalAlbum> fetchItems() {
                            return noSession.getFeaturedAlbums(category.path).items;
                        }

                        @Override protected ContainerHandler createHandler(TidalClient.TidalAlbum album) {
                            return new AlbumTracksContainer(contentDirectory, album);
                        }
                    };
                }

                // Each group keeps only categories whose matching has-flag is set, so a category
                // without albums never gets an album child here.
                @Override protected boolean isExcluded(TidalClient.TidalFeatureCategory item) {
                    return !item.hasAlbums;
                }
            });
            addFilteredContainer(didlObjects, BubbleUpnpApp.getInstance2().getString(R.string.tracks), containerId, new AbstractTidalContainer<TidalClient.TidalFeatureCategory>() {
                @Override protected List<TidalClient.TidalFeatureCategory> fetchItems() {
                    return noSession.getFeaturedCategories();
                }

                @Override protected ContainerHandler createHandler(final TidalClient.TidalFeatureCategory category) {
                    return new TidalTracksContainer<TidalClient.TidalFeatureCategory>(contentDirectory, category) {
                        @Override protected List<TidalClient.TidalTrack> fetchItems(TidalClient.TidalFeatureCategory category) {
                            return noSession.getFeaturedTracks(category.path).items;
                        }
                    };
                }

                @Override protected boolean isExcluded(TidalClient.TidalFeatureCategory item) {
                    return !item.hasTracks;
                }
            });

            addFilteredContainer(didlObjects, BubbleUpnpApp.getInstance2().getString(R.string.playlists), containerId, new AbstractTidalContainer<TidalClient.TidalFeatureCategory>() {
                @Override protected List<TidalClient.TidalFeatureCategory> fetchItems() {
                    return noSession.getFeaturedCategories();
                }

                @Override protected ContainerHandler createHandler(final TidalClient.TidalFeatureCategory category) {
                    return new AbstractTidalContainer<TidalClient.TidalPlaylist>() {
                        @Override protected List<TidalClient.TidalPlaylist> fetchItems() {
                            return noSession.getFeaturedPlaylists(category.path).items;
                        }

                        @Override protected ContainerHandler createHandler(TidalClient.TidalPlaylist playlist) {
                            return new PlaylistTracksContainer(contentDirectory, playlist);
                        }
                    };
                }

                @Override protected boolean isExcluded(TidalClient.TidalFeatureCategory item) {
                    return !item.hasPlaylists;
                }
            });

            if (isVideoEnabled()) {
                addFilteredContainer(didlObjects, BubbleUpnpApp.getInstance2().getString(R.string.videos), containerId, new AbstractTidalContainer<TidalClient.TidalFeatureCategory>() {
                    @Override protected List<TidalClient.TidalFeatureCategory> fetchItems() {
                        return noSession.getFeaturedCategories();
                    }

                    @Override protected ContainerHandler createHandler(final TidalClient.TidalFeatureCategory category) {
                        return new TidalVideosContainer<Void>(null) {
                            @Override protected List<TidalClient.TidalVideo> fetchItems(Void dummy) {
                                return noSession.getFeaturedVideos(category.path).items;
                            }
                        };
                    }

                    @Override protected boolean isExcluded(TidalClient.TidalFeatureCategory item) {
                        return !item.hasVideos;
                    }
                });
            }

            return didlObjects;
        }
    }

    /**
     * Rising page with three fixed children: featured promotions of the group "RISING", rising
     * albums and rising tracks.
     */
    private class RisingContainer extends ContainerHandler {
        public List<DIDLObject> browse2(SortCriterion[] orderby) throws Exception {
            ArrayList<DIDLObject> didlObjects = new ArrayList<DIDLObject>();

            // Captured once per browse and shared by the anonymous children created below.
            final TidalClient.TidalNoSession noSession = BubbleUpnpApp.getInstance2().getTidalClient().tidalNoSession;
            contentDirectory.addContainer(didlObjects, containerId, BubbleUpnpApp.getInstance2().getString(R.string.featured), new PromotionsContainer("RISING"));
            contentDirectory.addContainer(didlObjects, containerId, BubbleUpnpApp.getInstance2().getString(R.string.albums), new AbstractTidalContainer<TidalClient.TidalAlbum>() {
                @Override protected List<TidalClient.TidalAlbum> fetchItems() {
                    return noSession.getRisingAlbums().items;
                }

                @Override protected ContainerHandler createHandler(TidalClient.TidalAlbum album) {
                    return new AlbumTracksContainer(contentDirectory, album);
                }
            });

            contentDirectory.addContainer(didlObjects, containerId, BubbleUpnpApp.getInstance2().getString(R.string.tracks), new TidalTracksContainer<Void>(contentDirectory, null) {
                @Override protected List<TidalClient.TidalTrack> fetchItems(Void dummy) {
                    return noSession.getRisingTracks().items;
                }
            });

            return didlObjects;
        }
    }

    /**
     * Turns the promotions of one group into albums, playlists or video items built from the
     * promotion's own fields, with the promotion image as art.
     */
    private class PromotionsContainer extends AbstractTidalContainer<TidalClient.TidalPromotion> {
        String group;

        public PromotionsContainer(String group) {
            super();
            this.group = group;
        }

        /**
         * Maps header to artist name, subHeader to title and text to description, and artifactId
         * becomes the album or video id or the playlist uuid. VIDEO promotions count as unmanaged
         * when isVideoEnabled() is false, and any unknown type logs a warning and yields null.
         */
        private Object toTidalItem(TidalClient.TidalPromotion item) {
            if ("ALBUM".equals(item.type)) {
                TidalClient.TidalAlbum album = new TidalClient.TidalAlbum();
                album.id = item.artifactId;
                album.title = item.subHeader;
                album.artist = new TidalClient.TidalArtist();
                album.artist.name = item.header;
                album.description = item.text;
                return album;
            }

            if ("VIDEO".equals(item.type) && isVideoEnabled()) {
                TidalClient.TidalVideo video = new TidalClient.TidalVideo();
                video.id = item.artifactId;
                video.title = item.subHeader;
                // Example: subHeader "Live" and header "Band" give the video title "Live - Band".
                if (!StringUtils.isEmpty(item.header))
                    video.title += " - " + item.header;
                video.artist = new TidalClient.TidalArtist();
                video.artist.name = item.header;
                return video;
            }

            if ("PLAYLIST".equals(item.type)) {
                TidalClient.TidalPlaylist playlist = new TidalClient.TidalPlaylist();
                playlist.uuid = item.artifactId;
                playlist.title = item.subHeader;
                playlist.description = item.text;
                return playlist;
            }

            LOG.warning("unmanaged promotion type: " + item.type);
            return null;
        }

        /**
         * Builds a fresh object from the promotion, separate from the one used for the DIDL entry.
         * Videos yield null here, but browse2 asks for a handler only for containers, and video
         * items are not containers.
         */
        @Override protected ContainerHandler createHandler(TidalClient.TidalPromotion item) {
            Object tidalItem = toTidalItem(item);

            if (tidalItem instanceof TidalClient.TidalAlbum)
                return new AlbumTracksContainer(contentDirectory, (TidalClient.TidalAlbum) tidalItem);
            if (tidalItem instanceof TidalClient.TidalPlaylist)
                return new PlaylistTracksContainer(contentDirectory, (TidalClient.TidalPlaylist) tidalItem);

            return null;
        }

        @Override protected DIDLObject createDIDLObject(Object jsonObject) {
            TidalClient.TidalPromotion tidalItem = (TidalClient.TidalPromotion)jsonObject;

            Object object = toTidalItem(tidalItem);
            if (object == null)
                return null;

            DIDLObject didlObject = null;
            if (object instanceof TidalClient.TidalVideo) {
                didlObject = toVideoItem((TidalClient.TidalVideo) object);
            } else {

                // Albums and playlists go through the base factory, which still requires an id and
                // a title; their art is then replaced below.
                didlObject = super.createDIDLObject(object);
            }

            if (didlObject == null)
                return null;

            // we want our own artUri
            didlObject.removeProperties(DIDLObject.Property.UPNP.ALBUM_ART_URI.class);
            MediaItemMetadata.addAlbumArtUri(didlObject, getProxyArtUrl(contentDirectory, tidalItem.imageURL), null);

            return didlObject;
        }

        @Override protected List<TidalClient.TidalPromotion> fetchItems() {
            return BubbleUpnpApp.getInstance2().getTidalClient().getPromotions(group);
        }
    }

    /**
     * Routes an image URL through the media server's /proxy path as image/jpeg; null in gives null
     * out.
     */
    private static String getProxyArtUrl(ContentDirectoryServiceImpl contentDirectory, String url) {
        if (url == null)
            return null;

        return contentDirectory.getMediaServer().buildUrl("/proxy", url, "image/jpeg", false);
    }

    /**
     * When isAccessAllowed() is false no separators are emitted, so the section name goes into the
     * title instead, for example "My collection: Albums".
     */
    private String prefixTitle(String prefix, String title) {
        if (isAccessAllowed())
            return title;
        return String.format("%s: %s", prefix, title);
    }


    /**
     * Sets the given id and the lowercased label as the suffix, browses the list immediately and
     * inlines its entries into didlObjects; an empty result adds nothing, not even a separator.
     * Example: the label "Albums" and a child titled "Blue" give "Albums: Blue" when no separator
     * is used.
     */
    private static void addFilteredContainer(List<DIDLObject> didlObjects, String albums, String id, TidalListContainer tidalAlbumsContainer) throws Exception {
        tidalAlbumsContainer.setId(id);
        tidalAlbumsContainer.setSuffix(albums.toLowerCase(Locale.US));
        List<DIDLObject> filteredObjects = tidalAlbumsContainer.browse2(null);

        if (!filteredObjects.isEmpty()) {
            if (tidalAlbumsContainer.isAccessAllowed())
                didlObjects.add(new SeparatorContainer(id, albums));
            else {
                for (DIDLObject object : filteredObjects) {
                    object.setTitle(String.format("%s: %s", albums, object.getTitle()));
                }
            }

            didlObjects.addAll(filteredObjects);
        }
    }

    public boolean canBrowse() {
        // Every request meets one of the three request-type clauses, so the result follows
        // contentDirectory.isNetworkAvailable().
        return (!ReceivingActionContext.isRemoteRequest() || ReceivingActionContext.isPS4Request() || ReceivingActionContext.isRemoteRequest()) && contentDirectory.isNetworkAvailable();
    }

    @Override public List<DIDLObject> browse2(SortCriterion[] orderBy) throws Exception {
        List<DIDLObject> didlObjects = new ArrayList<DIDLObject>();

        if (!canBrowse())
            return didlObjects;

        final TidalClient client = BubbleUpnpApp.getInstance2().getTidalClient();

        // Logs in only when there is no session and login is possible; when login is not possible,
        // the root shows a single error message item instead of categories.
        if (!client.hasSession()) {
            if (!client.canLogin())
                return contentDirectory.genErrorMessageItem(containerId, BubbleUpnpApp.getInstance2().getString(R.string.no_account_configured));
            client.login();
        }


        String title = BubbleUpnpApp.getInstance2().getString(R.string.tidal_my_collection);

        // Two sections follow, collection and then editorial, each headed by a separator when
        // isAccessAllowed() and otherwise named in each title through prefixTitle.
        if (isAccessAllowed())
            didlObjects.add(new SeparatorContainer(containerId, title));

        ContainerHandler handler = new FavoriteAlbumsContainer();
        // Favourite albums are wrapped in SortedDirectory only for remote requests, artists and
        // favourite playlists always are, and tracks and my playlists never are.
        if (ReceivingActionContext.isRemoteRequest()) {
            handler = new SortedDirectory(contentDirectory, handler);
        }

        contentDirectory.addContainer(didlObjects, containerId, prefixTitle(title, BubbleUpnpApp.getInstance2().getString(R.string.albums)), handler);
        contentDirectory.addContainer(didlObjects, containerId, prefixTitle(title, BubbleUpnpApp.getInstance2().getString(R.string.tracks)), new TidalTracksContainer<Void>(contentDirectory, null) {
            @Override protected List<TidalClient.TidalTrack> fetchItems(Void dummy) {
                return client.getFavoriteTracks();
            }
        });
        contentDirectory.addContainer(didlObjects, containerId, prefixTitle(title, BubbleUpnpApp.getInstance2().getString(R.string.artists)), new SortedDirectory(contentDirectory, new FavoriteArtistsContainer(this, client)));
        contentDirectory.addContainer(didlObjects, containerId, prefixTitle(title, BubbleUpnpApp.getInstance2().getString(R.string.my_playlists)), new MyPlaylistsContainer(this, client));
        contentDirectory.addContainer(didlObjects, containerId, prefixTitle(title, BubbleUpnpApp.getInstance2().getString(R.string.favorite_playlists)), new SortedDirectory(contentDirectory, new FavoritePlaylistsContainer(this, client)));

        // The mixes entry depends on hasSubscription(), which is checked on every root browse.
        if (client.hasSubscription())
            contentDirectory.addContainer(didlObjects, containerId, prefixTitle(title, BubbleUpnpApp.getInstance2().getString(R.string.my_mixes)), new MyMixesContainer(this));


        title = BubbleUpnpApp.getInstance2().getString(R.string.editorial);
        if (isAccessAllowed())
            didlObjects.add(new SeparatorContainer(containerId, title));
        contentDirectory.addContainer(didlObjects, containerId, prefixTitle(title, BubbleUpnpApp.getInstance2().getString(R.string.whatsnew)), new FeaturedContainer());
        contentDirectory.addContainer(didlObjects, containerId, prefixTitle(title, BubbleUpnpApp.getInstance2().getString(R.string.tidal_rising)), new RisingContainer());
        contentDirectory.addContainer(didlObjects, containerId, prefixTitle(title, BubbleUpnpApp.getInstance2().getString(R.string.genres)), new GenresContainer());
        contentDirectory.addContainer(didlObjects, containerId, prefixTitle(title, BubbleUpnpApp.getInstance2().getString(R.string.moods)), new MoodsContainer(this, client));


        return didlObjects;
    }

    /**
     * Builds a single .m3u8 resource of type application/x-mpegurl for a video, and a missing id
     * or title gives null, which callers drop. The item's id and parent are built from this root's
     * containerId, whichever list calls it.
     */
    public VideoItem toVideoItem(TidalClient.TidalVideo video) {
        if (StringUtils.isEmpty(video.id)) {
            LOG.warning(String.format("Tidal: discarding track with no id (title: %s)", video.title));
            return null;
        }

        if (StringUtils.isEmpty(video.title)) {
            LOG.warning(String.format("Tidal: discarding track with no title (id: %s)", video.id));
            return null;
        }

        String mime = "application/x-mpegurl";
        DLNAProtocolInfo protocolInfo = DlnaProtocols.getProtocolInfo(mime);

        String streamToken = toStreamToken(video.id);
        String url = contentDirectory.getMediaServer().buildUrl(String.format("%s/%s.m3u8", TidalServlet.getStreamPathSegment(), streamToken), null, mime, false);

        // Same scaling by 1000 as track durations; a null duration leaves the resource without
        // one.
        String duration = (video.duration != null) ? MediaItemMetadata.formatDuration(video.duration * 1000) : null;
        Res resource = new Res(protocolInfo, null, duration, null, url);

        String artistName = (video.artist == null) ? null : video.artist.name;

        String id = containerId + "/" + video.id;

        VideoItem mediaVideo = new VideoItem(id, containerId, video.title, artistName, resource);

        MediaItemMetadata.addAlbumArtUri(mediaVideo, getProxyArtUrl(contentDirectory, video.getAlbumArtUrl()), null);
        MediaItemMetadata.addAlbumArtUri(mediaVideo, getProxyArtUrl(contentDirectory, video.getThumbnailAlbumArtUrl()), DLNAProfiles.JPEG_TN);

        return mediaVideo;
    }


    /**
     * Hex-encodes the UTF-8 bytes of the id with HexBin, giving two hex digits per byte, so "12"
     * becomes 3132; callers reject empty ids before calling.
     */
    private static String toStreamToken(String id) throws RuntimeException {
        return HexBin.bytesToString(id.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}
