/*
 * Exposes a Qobuz account as a browsable tree of UPnP ContentDirectory containers and music
 * tracks. The top-level provider builds fixed "My Music" and "Discover" branches. Each branch is a
 * ContainerHandler whose browse2 fetches lists through the shared QobuzClient from BubbleUpnpApp
 * and turns them into DIDL containers or MusicTrack items. Child handlers are registered with the
 * same id as the container they back, so browsing one level creates the handlers for the next.
 * TrackListContainer turns each Qobuz track into stream resources pointing at the local
 * QobuzServlet, choosing FLAC and/or MP3 from licence, account rights and the quality preference.
 */
package com.evvera.android.bubbleupnp.mediaserver;

import com.evvera.android.bubbleupnp.BubbleUpnpApp;
import com.evvera.android.bubbleupnp.AppUtils;
import com.evvera.android.bubbleupnp.mediaserver.ContentDirectoryServiceImpl.ContainerHandler;
import com.evvera.android.bubbleupnp.mediaserver.ContentDirectoryServiceImpl.SeparatorContainer;
import com.evvera.android.bubbleupnp.mediaserver.prefs.QobuzPrefsActivity;
import com.evvera.android.bubbleupnp.mediaserver.servlet.QobuzServlet;
import com.evvera.qobuz.QobuzClient;
import com.evvera.qobuz.QobuzClient.Qobuz;
import com.evvera.qobuz.QobuzClient.QobuzAlbum;
import com.evvera.qobuz.QobuzClient.QobuzArtist;
import com.evvera.qobuz.QobuzClient.QobuzGenre;
import com.evvera.qobuz.QobuzClient.QobuzPlaylist;
import com.evvera.qobuz.QobuzClient.QobuzTrack;
import com.evvera.qobuz.QobuzClient.QobuzTrackAudioInfo;
import com.evvera.qobuz.QobuzClient.QobuzUserCredentialsParameters;
import com.evvera.upnp.utils.didl.DIDLContainer;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.DIDLObject;
import com.real1.bebin2tv.R;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import app.audio.AudioFormats;
import app.audio.ByteCodec;
import com.joanzapata.iconify.Icon;
import app.upnp.dlna.DlnaProtocols;

import org.apache.commons.lang3.StringUtils;
import org.jupnp.support.model.DescMeta;
import org.jupnp.support.model.Person;
import org.jupnp.support.model.PersonWithRole;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.container.MusicAlbum;
import org.jupnp.support.model.container.MusicArtist;
import org.jupnp.support.model.container.PlaylistContainer;
import org.jupnp.support.model.dlna.DLNAProfiles;
import org.jupnp.support.model.dlna.DLNAProtocolInfo;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.item.MusicTrack;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import app.settings.AppSettings;

/**
 * Root handler for the "qobuz" id; it keeps the owning ContentDirectoryServiceImpl so non-static
 * inner handlers can add containers and build stream URLs through it.
 */
public class QobuzContentProvider extends ContainerHandler {
    private static final Logger logger = Logger.getLogger(QobuzContentProvider.class.getName());
    private static final String QOBUZ_ID_PREFIX = "qobuz";
    /**
     * Shared by every non-static inner handler below; the static track handlers get their own
     * reference through their constructors instead.
     */
    ContentDirectoryServiceImpl contentDirectory;

    public QobuzContentProvider(ContentDirectoryServiceImpl contentDirectory) {
        super(QOBUZ_ID_PREFIX);
        this.contentDirectory = contentDirectory;
    }

    /**
     * Builds a desc block carrying the maximum sampling rate and bit depth under the "qobuz" desc
     * id. Both albums and tracks use it, and callers attach it only when hi-res data is present.
     * Any parser failure is thrown to the caller, which logs it and leaves the object without the
     * block.
     */
    private static DescMeta<Document> buildAudioQualityDesc(DocumentBuilderFactory factory, Double maximum_sampling_rate, Integer maximum_bit_depth) throws Exception {
        Document doc = factory.newDocumentBuilder().newDocument();
        Element wrapper = doc.createElementNS("urn:fourthline-org:cling:support:content-directory-desc-1-0", "desc-wrapper");
        doc.appendChild(wrapper);

        Element e = doc.createElement("maximumSamplingRate");
        // Whole rates drop the decimal part: 96.0 becomes "96", while 44.1 stays "44.1".
        String formattedSamplingRate = maximum_sampling_rate % 1 == 0 ? String.valueOf(maximum_sampling_rate.intValue()) : String.valueOf(maximum_sampling_rate);
        e.setTextContent(formattedSamplingRate);
        wrapper.appendChild(e);

        e = doc.createElement("maximumBitDepth");
        e.setTextContent(String.valueOf(maximum_bit_depth));
        wrapper.appendChild(e);

        return new DescMeta<>("qobuz", null, URI.create("urn:schemas-bubblesoftapps-com:BubbleUPnP/"), doc);
    }

    /**
     * Builds a second desc block holding the classical "work" name; its desc id "qobuz2" differs
     * from the audio-quality block, so a track can carry both.
     */
    private static DescMeta<Document> buildWorkDesc(DocumentBuilderFactory factory, String work) throws Exception {
        Document doc = factory.newDocumentBuilder().newDocument();
        Element wrapper = doc.createElementNS("urn:fourthline-org:cling:support:content-directory-desc-1-0", "desc-wrapper");
        doc.appendChild(wrapper);

        Element e = doc.createElement("work");
        e.setTextContent(work);
        wrapper.appendChild(e);

        return new DescMeta<>("qobuz2", null, URI.create("urn:schemas-bubblesoftapps-com:BubbleUPnP/"), doc);
    }

    /**
     * Track ids are byte-encoded before being placed in stream URL paths; getBytes() uses the
     * platform default charset.
     */
    private static String encodeId(String s) throws RuntimeException {
        return ByteCodec.encode(s.getBytes(), 16);
    }

    /**
     * Maps a DIDL object's UPnP class id to one of the fixed top-level container ids, or null when
     * getContainerId knows no container for that class.
     */
    public static String getIdForClass(DIDLObject o) {
        int currentClassId = o.getUpnpClassId();

        String id = getContainerId(currentClassId);

        return id;
    }

    // Class ids: 1 albums, 2 artists, 4 playlists, 100 tracks
    public static String getContainerId(int classId) {
        String id;

        // Ids are built from the localized, lower-cased resource strings, so they depend on the
        // app locale; getListFor and isPurchaseId rebuild them the same way when comparing.
        switch (classId) {
            case 1:
                id = BubbleUpnpApp.getInstance().getString(R.string.albums).toLowerCase(Locale.US);
                break;
            case 2:
                id = BubbleUpnpApp.getInstance().getString(R.string.artists).toLowerCase(Locale.US);
                break;
            case 4:
                id = BubbleUpnpApp.getInstance().getString(R.string.playlists).toLowerCase(Locale.US);
                break;
            case 100:
                id = BubbleUpnpApp.getInstance().getString(R.string.tracks).toLowerCase(Locale.US);
                break;
            default:
                return null;
        }
        // For example, class 1 with an English "Albums" string yields "qobuz/albums"; any other
        // class id has already returned null above.
        return QOBUZ_ID_PREFIX + '/' + id;
    }

    /**
     * Chooses an icon for a Qobuz container by comparing the first path segment after "qobuz/"
     * with the localized names of the fixed branches. Items, non-Qobuz ids and deeper nested ids
     * get null.
     */
    public static Icon getListFor(DIDLObject o) {
        if (o.isContainer()) {
            String id = o.getId();

            if (id.startsWith(QOBUZ_ID_PREFIX + '/')) {
                // Removes "qobuz/" so the remainder can be compared with the lower-cased branch
                // names.
                id = id.substring(QOBUZ_ID_PREFIX.length() + 1);
                if (id.equals(BubbleUpnpApp.getInstance().getString(R.string.albums).toLowerCase(Locale.US))) {
                    return AppUtils.ionIcons.getAlbum();
                } else if (id.equals(BubbleUpnpApp.getInstance().getString(R.string.artists).toLowerCase(Locale.US))) {
                    return AppUtils.ionIcons.getArtist();
                } else if (id.equals(BubbleUpnpApp.getInstance().getString(R.string.tracks).toLowerCase(Locale.US))) {
                    return AppUtils.ionIcons.getTrack();
                } else if (id.equals(BubbleUpnpApp.getInstance().getString(R.string.playlists).toLowerCase(Locale.US))) {
                    return AppUtils.ionIcons.getPlaylist();
                } else if (id.equals(BubbleUpnpApp.getInstance().getString(R.string.purchases).toLowerCase(Locale.US))) {
                    return AppUtils.ionIcons.getPurchase();
                } else if (id.indexOf('/') == -1) { // not a nested container
                    return AppUtils.ionIcons.getGenre();
                }
            }
        }
        return null;
    }

    /**
     * True only when the id equals the albums, artists or tracks id from getContainerId.
     */
    public static boolean isTopLevelContainer(DIDLContainer container) {
        String id = container.getId();
        return id.equals(getContainerId(1)) || id.equals(getContainerId(2)) || id.equals(getContainerId(100));
    }

    public static boolean isPurchaseItem(DIDLItem item) {
        return item != null && isPurchaseId(item.getId());
    }

    /**
     * Matches ids beneath the purchases branch, such as "qobuz/purchases/..." in English;
     * TrackListContainer.createItem uses this to allow lossless for purchased content.
     */
    public static boolean isPurchaseId(String id) {
        return id != null && id.startsWith(String.format("%s/%s/", QOBUZ_ID_PREFIX, BubbleUpnpApp.getInstance().getString(R.string.purchases).toLowerCase(Locale.US)));
    }

    /**
     * Plain prefix test on the id; the root container "qobuz" itself matches as well.
     */
    public static boolean isQobuzObject(DIDLObject o) {
        return o != null && o.getId().startsWith(QOBUZ_ID_PREFIX);
    }

    /**
     * Same prefix test as isQobuzObject, but for the jupnp model object type.
     */
    public static boolean isQobuzModelObject(org.jupnp.support.model.DIDLObject o) {
        return o != null && o.getId().startsWith(QOBUZ_ID_PREFIX);
    }

    public static boolean isQobuzRoot(DIDLContainer o) {
        return o != null && QOBUZ_ID_PREFIX.equals(o.getId());
    }

    /**
     * When access is allowed, titles stay bare because separator rows group them; otherwise the
     * group name is folded in, for example "My Music - Albums".
     */
    private String getContainerTitle(String parentTitle, String title) {
        if (isAccessAllowed())
            return title;
        return String.format("%s - %s", parentTitle, title);
    }

    /**
     * Runs a one-off track search under the fixed id "qobuz/search/tracks" and returns its browse
     * result directly.
     */
    public List<org.jupnp.support.model.DIDLObject> searchTracks(String query) throws Exception {
        logger.info("qobuz: searchTracks");
        return new SearchTracksContainer(this.contentDirectory, "qobuz/search/tracks", query).browse2(null);
    }

    /**
     * Resolves the query as an artist name and returns every track that artist appears on, or an
     * empty list when no artist is found.
     */
    public List<org.jupnp.support.model.DIDLObject> searchTracksByArtist(String query) throws Exception {
        logger.info("qobuz: searchTracksArtist");
        return new SearchTracksByArtistContainer(this.contentDirectory, "qobuz/search/tracks_artist", query).browse2(null);
    }

    // Top Level container.
    @Override
    public List<org.jupnp.support.model.DIDLObject> browse2(SortCriterion[] orderBy) throws Exception {
        // Builds the root listing: the "My Music" branches (albums, artists, tracks, playlists,
        // purchases), followed by genre entries for discovery.
        List<org.jupnp.support.model.DIDLObject> itemList = new ArrayList<>();
        // A disabled provider returns an empty list rather than an error row.
        if (!isEnabled())
            return itemList;

        QobuzClient qobuzClient = BubbleUpnpApp.getInstance().getQobuzClient();
        // With no client or no username, a single error item is returned instead of containers.
        if (qobuzClient == null || qobuzClient.getUsername() == null) {
            return contentDirectory.genErrorMessageItem(containerId, BubbleUpnpApp.getInstance().getString(R.string.no_account_configured));
        }

        // Logs in only when no auth token is held yet. Every child handler checks hasUserAuthToken
        // or uses the client, so the token must exist before any child is browsed.
        if (!qobuzClient.hasUserAuthToken()) {
            qobuzClient.login();
        }

        String parentTitle = BubbleUpnpApp.getInstance().getString(R.string.my_music);

        // Separator rows appear only when access is allowed, which matches the bare titles
        // returned by getContainerTitle.
        if (isAccessAllowed()) {
            itemList.add(new SeparatorContainer(containerId, parentTitle));
        }

        // Favourite albums; each album opens an AlbumTracksContainer that reloads the full album
        // when browsed.
        ContainerHandler albumContainer = new AbstractQobuzListContainer<QobuzAlbum>() {
            @Override
            protected List<QobuzAlbum> fetchItems(Qobuz qobuz) {
                return BubbleUpnpApp.getInstance().getQobuzClient().getFavoriteAlbums();
            }

            @Override
            protected ContainerHandler getChildProvider(QobuzAlbum album) {
                return new AlbumTracksContainer(contentDirectory, album);
            }
        };

        if (AppUtils.isLicenseRequired()) {
            // add wrapper sorter above album container
            albumContainer = new SortedDirectory(contentDirectory, albumContainer);
        }

        contentDirectory.addContainer(itemList, containerId, getContainerTitle(parentTitle, BubbleUpnpApp.getInstance().getString(R.string.albums)), albumContainer);

        // Favourite artists, always wrapped in SortedDirectory; each artist opens an
        // ArtistContainer with albums and similar artists.
        contentDirectory.addContainer(itemList, containerId, getContainerTitle(parentTitle, BubbleUpnpApp.getInstance().getString(R.string.artists)), new SortedDirectory(contentDirectory, new AbstractQobuzListContainer<QobuzArtist>() {
            @Override
            protected List<QobuzArtist> fetchItems(Qobuz qobuz) {
                return BubbleUpnpApp.getInstance().getQobuzClient().getFavoriteArtists();
            }

            @Override
            protected ContainerHandler getChildProvider(QobuzArtist artist) {
                return new ArtistContainer(artist);
            }
        }));

        // Favourite tracks are listed directly as items. This container's id is the
        // getContainerId(100) id, which createItem checks to keep non-streamable tracks.
        contentDirectory.addContainer(itemList, containerId, getContainerTitle(parentTitle, BubbleUpnpApp.getInstance().getString(R.string.tracks)), new TrackListContainer<Void>(contentDirectory, null) {
            @Override
            protected List<QobuzTrack> fetchItems(Qobuz qobuz, Void data) {
                return BubbleUpnpApp.getInstance().getQobuzClient().getFavoriteTracks();
            }
        });

        // User playlists, sorted; each opens a PlaylistTracksContainer.
        contentDirectory.addContainer(itemList, containerId, getContainerTitle(parentTitle, BubbleUpnpApp.getInstance().getString(R.string.playlists)), new SortedDirectory(contentDirectory, new AbstractQobuzListContainer<QobuzPlaylist>() {
            @Override
            protected List<QobuzPlaylist> fetchItems(Qobuz qobuz) {
                return BubbleUpnpApp.getInstance().getQobuzClient().getUserPlaylists();
            }

            @Override
            protected ContainerHandler getChildProvider(QobuzPlaylist playlist) {
                return new PlaylistTracksContainer(contentDirectory, playlist);
            }
        }));

        // Purchases branch: an inline handler whose browse2 adds two sub-containers, purchased
        // albums and purchased tracks, beneath the purchases id.
        contentDirectory.addContainer(itemList, containerId, getContainerTitle(parentTitle, BubbleUpnpApp.getInstance().getString(R.string.purchases)), new ContainerHandler() {
            @Override
            public List<org.jupnp.support.model.DIDLObject> browse2(SortCriterion[] orderBy) throws Exception {
                List<org.jupnp.support.model.DIDLObject> itemList = new ArrayList<>();
                // Inside this inline handler, containerId is the purchases container's id, so the
                // children sit under the prefix that isPurchaseId tests.
                contentDirectory.addContainer(itemList, containerId, BubbleUpnpApp.getInstance().getString(R.string.albums), new AbstractQobuzListContainer<QobuzAlbum>() {
                    @Override
                    protected List<QobuzAlbum> fetchItems(Qobuz qobuz) {
                        return BubbleUpnpApp.getInstance().getQobuzClient().getUserAlbumPurchases();
                    }

                    @Override
                    protected ContainerHandler getChildProvider(QobuzAlbum album) {
                        return new AlbumTracksContainer(contentDirectory, album);
                    }
                });

                contentDirectory.addContainer(itemList, containerId, BubbleUpnpApp.getInstance().getString(R.string.tracks), new TrackListContainer<Void>(contentDirectory, null) {
                    @Override
                    protected List<QobuzTrack> fetchItems(Qobuz qobuz, Void data) {
                        return BubbleUpnpApp.getInstance().getQobuzClient().getUserTrackPurchases();
                    }
                });

                return itemList;
            }
        });

        // Second group, "Discover"; its separator follows the same access rule as the first group.
        String parentTitle2 = BubbleUpnpApp.getInstance().getString(R.string.discover);
        if (isAccessAllowed())
            itemList.add(new SeparatorContainer(containerId, parentTitle2));

        // genre containers are added inline
        itemList.addAll(new GenreContainer(containerId).browse2(null));

        return itemList;
    }

    /**
     * Enabled when no licence is required, the app is licensed, or a trial is active, and the
     * network is also available; in any other case it is false.
     */
    public boolean isEnabled() {
        return !AppUtils.isLicenseRequired()
                || BubbleUpnpApp.getInstance2().isLicensed()
                || AppSettings.isTrialActive() ?
                contentDirectory.isNetworkAvailable() : false;
    }

    /**
     * Looks up at most one album matching the query, optionally filtered on artist name or exact
     * match, under the fixed id "qobuz/search/albums".
     */
    public List<org.jupnp.support.model.DIDLObject> searchAlbums(String query, boolean exactMatch, boolean filterOnArtistName) throws Exception {
        logger.info(String.format("qobuz: searchAlbums: query:%s exactMatch:%s filterOnArtistName:%s", query, exactMatch, filterOnArtistName));
        return new SearchAlbumsContainer("qobuz/search/albums", query, filterOnArtistName, exactMatch).browse2(null);
    }

    /**
     * Searches artists by query; each result opens an ArtistContainer.
     */
    public List<org.jupnp.support.model.DIDLObject> searchArtists(String query) throws Exception {
        logger.info("qobuz: searchArtists");
        return new SearchArtistsContainer("qobuz/search/artists", query).browse2(null);
    }

    /**
     * Base for handlers that list Qobuz objects as sub-containers. Subclasses supply fetchItems
     * and getChildProvider, and browse2 joins the two. As a non-static inner class, it reaches the
     * provider's contentDirectory and isEnabled.
     */
    abstract class AbstractQobuzListContainer<T> extends ContainerHandler {
        String suffix;

        AbstractQobuzListContainer() {
        }

        AbstractQobuzListContainer(String containerId) {
            super(containerId);
        }

        /**
         * Returns null, and logs why, when the album has no id or title, so browse2 drops it. The
         * container id is the parent id plus the album id, for example "qobuz/albums/123".
         */
        private MusicAlbum createAlbumContainer(QobuzAlbum album) {
            if (StringUtils.isEmpty(album.id)) {
                logger.warning(String.format("Qobuz: discarding album with no id (title: %s)", album.title));
                return null;
            }
            if (StringUtils.isEmpty(album.title)) {
                logger.warning(String.format("Qobuz: discarding album with no title (id: %s)", album.id));
                return null;
            }

            String title = album.title;

            MusicAlbum albumContainer = new MusicAlbum(containerId + "/" + album.id, containerId, title, album.artist.name, null);
            if (StringUtils.isNotEmpty(album.artist.name)) {
                albumContainer.setArtists(new PersonWithRole[]{new PersonWithRole(album.artist.name, "AlbumArtist")});
            }
            albumContainer.setDate(album.getDate());
            String publisher = album.getLabel();
            if (!StringUtils.isEmpty(publisher)) {
                albumContainer.setPublishers(new Person[]{new Person(publisher)});
            }
            albumContainer.setDescription(album.getAggregatedDescription());

            MediaItemMetadata.addAlbumArtUri(albumContainer, album.getAlbumArtUrl(), null);
            MediaItemMetadata.addAlbumArtUri(albumContainer, album.getThumbnailAlbumArtUrl(), DLNAProfiles.JPEG_TN);

            if (!StringUtils.isEmpty(album.getGenre())) {
                albumContainer.setGenres(new String[]{album.getGenre()});
            }

            // The audio-quality desc is added only for hi-res albums with both rate and depth
            // known. A failure here is logged and the album is still returned.
            if (album.hires_streamable && album.maximum_sampling_rate != null && album.maximum_bit_depth != null) {
                try {
                    albumContainer.addDescMetadata(buildAudioQualityDesc(contentDirectory.getDocumentBuilderFactory(), album.maximum_sampling_rate, album.maximum_bit_depth));
                } catch (Exception e) {
                    logger.warning("Qobuz: failed to add desc: " + e);
                }
            }

            return albumContainer;
        }

        /**
         * Same rules as albums: a missing id or name discards the artist, and the id is the parent
         * id plus the artist id.
         */
        private Container createArtistContainer(QobuzArtist artist) {
            if (StringUtils.isEmpty(artist.id)) {
                logger.warning("Qobuz: discarding artist with no id: " + artist.name);
                return null;
            }
            if (StringUtils.isEmpty(artist.name)) {
                logger.warning("Qobuz: discarding artist with no name: " + artist.id);
                return null;
            }

            MusicArtist artistContainer = new MusicArtist(containerId + "/" + artist.id, containerId, artist.name, null, null);
            MediaItemMetadata.addAlbumArtUri(artistContainer, artist.getAlbumArtUrl(), null);
            MediaItemMetadata.addAlbumArtUri(artistContainer, artist.getThumbnailAlbumArtUrl(), DLNAProfiles.JPEG_TN);

            return artistContainer;
        }

        /**
         * Genres are keyed by name rather than by Qobuz id.
         */
        private Container createGenreContainer(QobuzGenre genre) {
            if (StringUtils.isEmpty(genre.name)) {
                logger.warning("Qobuz: discarding genre with empty name");
                return null;
            }
            // Slashes in the name become underscores, for example "Rock/Pop" becomes
            // ".../Rock_Pop", so the genre stays one path segment; getListFor relies on a single
            // segment to recognise genres.
            String id = containerId + "/" + StringUtils.replaceChars(genre.name, '/', '_');
            return new Container(id, containerId, genre.name, null, ContentDirectoryServiceImpl.CONTAINER_CLASS, null);
        }

        /**
         * A missing id or name discards the playlist; a non-empty description becomes the long
         * description.
         */
        private PlaylistContainer createPlaylistContainer(QobuzPlaylist playlist) {
            if (StringUtils.isEmpty(playlist.id)) {
                logger.warning(String.format("Qobuz: discarding playlist with no id (name: %s)", playlist.name));
                return null;
            }
            if (StringUtils.isEmpty(playlist.name)) {
                logger.warning(String.format("Qobuz: discarding playlist with no name (id: %s)", playlist.id));
                return null;
            }
            PlaylistContainer playlistContainer = new PlaylistContainer(containerId + "/" + playlist.id, containerId, playlist.name, null, null);
            MediaItemMetadata.addAlbumArtUri(playlistContainer, playlist.getAlbumArtUrl(), null);
            MediaItemMetadata.addAlbumArtUri(playlistContainer, playlist.getThumbnailAlbumArtUrl(), DLNAProfiles.JPEG_TN);
            if (!StringUtils.isEmpty(playlist.description))
                playlistContainer.setLongDescription(playlist.description);

            return playlistContainer;
        }

        /**
         * Dispatches on the runtime type of the item. Unrecognised types yield null and are
         * skipped by browse2 like invalid items.
         */
        private Container createContainer(T item) {
            if (item instanceof QobuzAlbum) {
                return createAlbumContainer((QobuzAlbum) item);
            }
            if (item instanceof QobuzPlaylist) {
                return createPlaylistContainer((QobuzPlaylist) item);
            }
            if (item instanceof QobuzGenre) {
                return createGenreContainer((QobuzGenre) item);
            }
            if (item instanceof QobuzArtist) {
                return createArtistContainer((QobuzArtist) item);
            }

            return null;
        }

        /**
         * Hook for subclasses to filter fetched items; the default keeps everything.
         */
        protected boolean shouldSkip(T item) {
            return false;
        }

        protected abstract List<T> fetchItems(Qobuz qobuz);

        @Override
        public List<org.jupnp.support.model.DIDLObject> browse2(SortCriterion[] orderBy) throws Exception {
            // Returns an empty list when the provider is disabled or no auth token is held, so the
            // root browse2 must have logged in first.
            List<org.jupnp.support.model.DIDLObject> itemList = new ArrayList<>();
            QobuzClient qobuzClient = BubbleUpnpApp.getInstance().getQobuzClient();

            if (isEnabled()) {
                if (qobuzClient.hasUserAuthToken()) {
                    List<T> items = fetchItems(qobuzClient.qobuz);

                    // A null list from fetchItems would throw here; an empty list yields an empty
                    // result.
                    for (T item : items) {
                        if (shouldSkip(item)) {
                            continue;
                        }

                        // Items whose container builder returned null are dropped with no child
                        // handler created.
                        Container container = createContainer(item);
                        if (container != null) {
                            // An optional suffix is appended to the id with an underscore, for
                            // example ".../123_x", before the child handler takes the id.
                            if (suffix != null)
                                container.setId(container.getId() + '_' + suffix);

                            // The child handler receives the container's final id, so the handler
                            // and the DIDL container it serves share one id.
                            ContainerHandler handler = getChildProvider(item);
                            handler.setId(container.getId());

                            contentDirectory.addContainer(itemList, container, handler);
                        }
                    }
                }
            }

            return itemList;
        }

        /**
         * Supplies the handler used when the created container is browsed; it is called once per
         * kept item.
         */
        abstract protected ContainerHandler getChildProvider(T item);
    }

    /**
     * Featured albums for one feature type and genre, created per DiscoverContainer row; the
     * arguments go to getFeaturedAlbums as genre first, then type.
     */
    public class FeaturedAlbumsContainer extends AbstractQobuzListContainer<QobuzAlbum> {
        final String type;
        final String genre;

        public FeaturedAlbumsContainer(String type, String genre) {
            this.type = type;
            this.genre = genre;
        }

        @Override
        protected List<QobuzAlbum> fetchItems(Qobuz qobuz) {
            return BubbleUpnpApp.getInstance().getQobuzClient().getFeaturedAlbums(genre, type);
        }

        @Override
        protected ContainerHandler getChildProvider(QobuzAlbum album) {
            return new AlbumTracksContainer(contentDirectory, album);
        }
    }

    /**
     * Base for handlers that list tracks. It is static, so it works without a provider instance,
     * for example from the search helpers, and keeps its own contentDirectory.
     */
    abstract public static class TrackListContainer<T> extends BaseQobuzList<T, MusicTrack, QobuzTrack> {
        final ContentDirectoryServiceImpl contentDirectory;

        public TrackListContainer(ContentDirectoryServiceImpl contentDirectory, T data) {
            super(data);
            this.contentDirectory = contentDirectory;
        }

        public TrackListContainer(ContentDirectoryServiceImpl contentDirectory, T data, String containerId) {
            super(data, containerId);
            this.contentDirectory = contentDirectory;
        }

        @Override
        protected MusicTrack createItem(QobuzTrack track, T data) {
            // Converts one Qobuz track into a MusicTrack with one or two stream resources. It
            // returns null, which drops the track, when the id or title is missing or when a
            // hidden extract is filtered out.
            String title = track.getTitleWithVersion();

            if (StringUtils.isEmpty(track.id)) {
                logger.warning(String.format("Qobuz: discarding track with no id (title: %s)", title));
                return null;
            }

            if (StringUtils.isEmpty(title)) {
                logger.warning(String.format("Qobuz: discarding track with no title (id: %s)", track.id));
                return null;
            }

            // The item id is the container id plus the track id, for example
            // "qobuz/albums/123/456".
            String trackId = containerId + '/' + track.id;

            boolean aac;
            boolean flac;

            // Account rights (mobile, lossless and hi-res streaming) come from the current
            // credentials and may be null, which is treated as no rights.
            QobuzUserCredentialsParameters qobuzUserCredentialsParameters = BubbleUpnpApp.getInstance().getQobuzClient().getUserCredentialParameters();

            // A track counts as a restricted extract when it is not streamable and there are no
            // credentials or mobile streaming is set.
            if (!track.streamable && (qobuzUserCredentialsParameters == null || qobuzUserCredentialsParameters.mobile_streaming)) {
                if (QobuzPrefsActivity.isHideExtracts(BubbleUpnpApp.getInstance()) &&
                        !containerId.startsWith(getContainerId(4)) && !containerId.equals(getContainerId(100))) { // non-streamable tracks are always kept in playlists and favorite tracks
                    logger.info(String.format("Qobuz: discarding non-streamable track (title: %s)", title));
                    return null;
                } else {
                    // Kept extracts are tagged in the title and offered only as MP3.
                    title = String.format("%s [%s]", title, BubbleUpnpApp.getInstance().getString(R.string.extract));

                    aac = true;
                    flac = false;
                }
            } else {
                aac = flac = true;
            }

            // With a licence requirement, the quality preference picks exactly one format. A
            // lossless choice becomes "6", or falls back to "5" when lossless streaming is not
            // allowed and the track is not under purchases. "5" gives MP3 only, and any other id
            // gives FLAC only.
            if (flac && AppUtils.isLicenseRequired()) {
                // format "5" is MP3 320 Kbps, "6" is FLAC
                String formatId = QobuzPrefsActivity.getQuality(BubbleUpnpApp.getInstance());
                if (QobuzClient.isLosslessQuality(formatId)) {
                    // Lossless is allowed either by the account flag or, on the next line, by the
                    // track sitting beneath the purchases branch.
                    boolean isLosslessAuthorized = qobuzUserCredentialsParameters != null && qobuzUserCredentialsParameters.lossless_streaming;
                    if (!isLosslessAuthorized && !isPurchaseId(containerId)) {
                        formatId = "5";
                    } else {
                        formatId = "6";
                    }
                }
                if (!"5".equals(formatId)) {
                    aac = false;
                } else {
                    aac = true;
                    flac = false;
                }
            }

            List<Res> res = new ArrayList<>();

            // Both stream URLs use the same encoded id and differ only in extension and MIME type;
            // the servlet receives the track id through this path segment.
            String encodedId = encodeId(track.id);
            String duration = null;
            Integer trackDuration = track.duration;
            // Qobuz durations are in seconds; formatDuration receives milliseconds, so 215 s is
            // passed as 215000.
            if (trackDuration != null) {
                duration = MediaItemMetadata.formatDuration(trackDuration * 1000);
            }

            // Hi-res values are advertised only when the account allows hi-res streaming;
            // otherwise CD-quality defaults are used.
            boolean hiresEnabled = qobuzUserCredentialsParameters != null && qobuzUserCredentialsParameters.hires_streaming;

            // FLAC resource: with hi-res allowed, bit depth and rate come from the track,
            // otherwise 16 bits and 44100 Hz are assumed.
            if (flac) {
                DLNAProtocolInfo protocolInfo = DlnaProtocols.getProtocolInfo("audio/x-flac");
                String extension = AudioFormats.getExtensionByMime("audio/x-flac");
                String streamUri = contentDirectory.getMediaServer().buildUrl(String.format("%s/%s.%s", QobuzServlet.getStreamPathSegment(), encodedId, extension), null, "audio/x-flac", false);
                Res trackRes = new Res(protocolInfo, null, duration, null, streamUri);
                trackRes.setNrAudioChannels(2L); // not specified
                if (hiresEnabled && track.maximum_bit_depth != null) {
                    trackRes.setBitsPerSample(track.maximum_bit_depth.longValue());
                } else {
                    trackRes.setBitsPerSample(16L); // not specified
                }
                if (hiresEnabled && track.maximum_sampling_rate != null) {
                    // Rates are in kHz, so 96 becomes 96000 and 44.1 becomes 44100 after rounding.
                    trackRes.setSampleFrequency(Math.round(track.maximum_sampling_rate * 1000));
                } else {
                    trackRes.setSampleFrequency(44100L); // not specified
                }
                res.add(trackRes);
            }

            // MP3 resource with fixed CD-style parameters.
            if (aac) {
                DLNAProtocolInfo protocolInfo = DlnaProtocols.getProtocolInfo("audio/mpeg");
                String extension = AudioFormats.getExtensionByMime("audio/mpeg");
                String streamUri = contentDirectory.getMediaServer().buildUrl(String.format("%s/%s.%s", QobuzServlet.getStreamPathSegment(), encodedId, extension), null, "audio/mpeg", false);
                Res trackRes = new Res(protocolInfo, null, duration, null, streamUri);
                trackRes.setNrAudioChannels(2L); // not specified
                trackRes.setBitsPerSample(16L); // not specified
                trackRes.setSampleFrequency(44100L); // not specified
                // The bitrate is given in bytes per second: 320 kbps gives 320 * 1000 / 8 = 40000.
                trackRes.setBitrate(320L * 1000 / 8);

                res.add(trackRes);
            }

            // The FLAC resource, when present, is added first, so it precedes MP3 in the resource
            // list.
            MusicTrack item = new MusicTrack(trackId, containerId, title, track.getArtist(), track.getAlbum(), /*creator*/new PersonWithRole(track.getArtist()), res.toArray(new Res[]{}));
            if (!StringUtils.isEmpty(track.performers)) {
                item.addProperty(new org.jupnp.support.model.DIDLObject.Property.UPNP.ARTIST(new PersonWithRole(track.performers, "Performer")));
            }

            if (!StringUtils.isEmpty(track.getComposer())) {
                item.addProperty(new org.jupnp.support.model.DIDLObject.Property.UPNP.ARTIST(new PersonWithRole(track.getComposer(), "Composer")));
            }

            // Multi-disc numbering: from disc 2 onwards the disc number times 100 is added, so
            // track 3 on disc 2 becomes 203, while disc 1 keeps 3.
            if (track.track_number != null && track.track_number > 0) {
                int trackNumber = track.track_number;
                if (track.media_number != null && track.media_number > 1) {
                    trackNumber = trackNumber + track.media_number * 100;
                }
                MediaItemMetadata.addOriginalTrackNumber(item, trackNumber);
            }

            if (track.album != null) {
                MediaItemMetadata.addAlbumArtUri(item, track.album.getAlbumArtUrl(), null);
                MediaItemMetadata.addAlbumArtUri(item, track.album.getThumbnailAlbumArtUrl(), DLNAProfiles.JPEG_TN);
            }

            // Needs the account hi-res right as well as the track's hi-res flag and both values; a
            // failure is logged and the track is kept.
            if (hiresEnabled && track.hires_streamable && track.maximum_sampling_rate != null && track.maximum_bit_depth != null) {
                try {
                    item.addDescMetadata(buildAudioQualityDesc(contentDirectory.getDocumentBuilderFactory(), track.maximum_sampling_rate, track.maximum_bit_depth));
                } catch (Exception e) {
                    logger.warning("Qobuz: failed to add desc: " + e);
                }
            }

            QobuzTrackAudioInfo audioInfo = track.audio_info;

            // Replay gain is added only when the audio info reports itself valid.
            if (audioInfo != null && audioInfo.isValid())
                contentDirectory.addReplayGainMetadata(item, audioInfo.replaygain_track_gain, audioInfo.replaygain_track_peak);

            // A classical work name is attached as a separate desc block; a build failure is
            // logged and does not drop the track.
            if (!StringUtils.isEmpty(track.work)) {
                try {
                    item.addDescMetadata(buildWorkDesc(contentDirectory.getDocumentBuilderFactory(), track.work));
                } catch (Exception e) {
                    logger.warning("Qobuz: failed to add desc: " + e);
                }
            }

            return item;
        }
    }

    /**
     * Tracks of one album. On browse it reloads the full album and adds album-level metadata to
     * each track, with optional separator rows between works.
     */
    public static class AlbumTracksContainer extends TrackListContainer<QobuzAlbum> {
        QobuzAlbum album;
        /**
         * When true, a separator container is inserted each time the classical work changes.
         */
        final boolean withSeparators;

        public AlbumTracksContainer(ContentDirectoryServiceImpl contentDirectory, QobuzAlbum album) {
            this(contentDirectory, album, true);
        }

        public AlbumTracksContainer(ContentDirectoryServiceImpl contentDirectory, QobuzAlbum album, boolean withSeparators) {
            super(contentDirectory, album);
            this.withSeparators = withSeparators;
        }

        @Override
        protected List<QobuzTrack> fetchItems(Qobuz qobuz, QobuzAlbum album) {
            // Replaces the field with the fully loaded album. createItem reads this field, so it
            // depends on fetchItems running first in browse2.
            this.album = qobuz.getAlbum(album.id);
            return this.album.getTracks().items;
        }

        @Override
        protected Container createSeparator(QobuzTrack previousTrack, QobuzTrack track) {
            // No separator when separators are off or the track has no work. The work is also
            // compared with the last kept track, so consecutive tracks of the same work share one
            // separator.
            if (!withSeparators || StringUtils.isEmpty(track.work) || (previousTrack != null && track.work.equals(previousTrack.work)))
                return null;

            // The id is "separator/" plus the container id, a slash and the work with slashes
            // replaced; for example work "A/B" in "qobuz/albums/1" gives
            // "separator/qobuz/albums/1/A_B".
            String id = String.format("%s%s/%s", "separator/", containerId, StringUtils.replaceChars(track.work, '/', '_'));
            String title = !StringUtils.isEmpty(track.getComposer()) ? String.format("%s (%s)", track.work, track.getComposer()) : track.work;
            return new Container(id, containerId, title, null, ContentDirectoryServiceImpl.CONTAINER_CLASS, null);
        }

        @Override
        protected MusicTrack createItem(QobuzTrack track, QobuzAlbum album) {
            // Passes the reloaded album rather than the one given at construction, so label, date,
            // genre and art come from the full album data.
            MusicTrack item = super.createItem(track, this.album);

            if (item == null)
                return null;

            // Album-level fields override what the base track conversion set, including the album
            // title and art.
            String publisher = this.album.getLabel();
            if (!StringUtils.isEmpty(publisher)) {
                item.setPublishers(new Person[]{new Person(publisher)});
            }

            item.setDate(this.album.getDate());
            String genre = this.album.getGenre();
            if (!StringUtils.isEmpty(genre))
                item.setGenres(new String[]{genre});

            MediaItemMetadata.addAlbumArtUri(item, this.album.getAlbumArtUrl(), null);
            MediaItemMetadata.addAlbumArtUri(item, this.album.getThumbnailAlbumArtUrl(), DLNAProfiles.JPEG_TN);
            item.setAlbum(this.album.title);
            item.setDescription(this.album.getAggregatedDescription());

            return item;
        }
    }

    /**
     * Albums of a given artist; each opens an AlbumTracksContainer.
     */
    private class ArtistAlbumsContainer extends AbstractQobuzListContainer<QobuzAlbum> {
        final QobuzArtist artist;

        public ArtistAlbumsContainer(QobuzArtist artist) {
            this.artist = artist;
        }

        @Override
        protected List<QobuzAlbum> fetchItems(Qobuz qobuz) {
            return BubbleUpnpApp.getInstance().getQobuzClient().getArtistAlbums(artist.id);
        }

        @Override
        protected ContainerHandler getChildProvider(QobuzAlbum album) {
            return new AlbumTracksContainer(contentDirectory, album);
        }
    }

    /**
     * Tracks of one playlist, fetched by playlist id. Its container id falls under the playlists
     * prefix, which createItem checks to keep non-streamable tracks.
     */
    public static class PlaylistTracksContainer extends TrackListContainer<QobuzPlaylist> {
        public PlaylistTracksContainer(ContentDirectoryServiceImpl contentDirectory, QobuzPlaylist playlist) {
            super(contentDirectory, playlist);
        }

        @Override
        protected List<QobuzTrack> fetchItems(Qobuz qobuz, QobuzPlaylist playlist) {
            return BubbleUpnpApp.getInstance().getQobuzClient().getPlaylistTracks(playlist.id);
        }
    }

    /**
     * Generic track-list engine: it fetches source items, skips filtered ones, inserts optional
     * separators and converts each item, dropping those that convert to null.
     */
    abstract private static class BaseQobuzList<T, A extends Item, B> extends ContainerHandler {
        private final T source;

        public BaseQobuzList(T source) {
            this.source = source;
        }

        public BaseQobuzList(T source, String containerId) {
            super(containerId);
            this.source = source;
        }

        protected boolean shouldSkip(B item) {
            return false;
        }

        /**
         * Hook for group headers; it returns a container to insert before the item, or null for
         * none.
         */
        protected Container createSeparator(B previousItem, B item) {
            return null;
        }

        protected abstract List<B> fetchItems(Qobuz qobuz, T source);

        protected abstract A createItem(B item, T source);

        /**
         * Uses the shared client directly and does not check the enabled or login state, unlike
         * AbstractQobuzListContainer.
         */
        @Override
        public List<org.jupnp.support.model.DIDLObject> browse2(SortCriterion[] orderBy) throws Exception {
            List<org.jupnp.support.model.DIDLObject> itemList = new ArrayList<>();
            QobuzClient qobuzClient = BubbleUpnpApp.getInstance().getQobuzClient();

            // The source value given at construction, such as an album or playlist, is passed
            // unchanged to both fetchItems and createItem.
            List<B> src = fetchItems(qobuzClient.qobuz, source);
            // Tracks the last item that produced an entry; separators compare against it.
            B previousItem = null;

            for (B item : src) {
                if (shouldSkip(item)) {
                    continue;
                }

                Container sep = createSeparator(previousItem, item);
                if (sep != null)
                    itemList.add(sep);

                A fileItem = createItem(item, source);
                if (fileItem != null) {
                    itemList.add(fileItem);
                    // Updated only after a successful conversion, so a dropped track does not
                    // count as the previous item for the next separator test.
                    previousItem = item;
                }
            }

            return itemList;
        }

    }

    /**
     * Artist page with two fixed sub-containers, the artist's albums and similar artists, built
     * fresh on each browse.
     */
    public class ArtistContainer extends ContainerHandler {
        final QobuzArtist artist;

        ArtistContainer(QobuzArtist artist) {
            this.artist = artist;
        }

        @Override
        public List<org.jupnp.support.model.DIDLObject> browse2(SortCriterion[] orderBy) throws Exception {
            List<org.jupnp.support.model.DIDLObject> itemList = new ArrayList<>();

            contentDirectory.addContainer(itemList, containerId, "Albums", new ArtistAlbumsContainer(artist));
            // Similar artists open another ArtistContainer, so the tree can be followed from
            // artist to artist without end.
            contentDirectory.addContainer(itemList, containerId, "Similar Artists", new AbstractQobuzListContainer<QobuzArtist>() {
                @Override
                protected List<QobuzArtist> fetchItems(Qobuz qobuz) {
                    return BubbleUpnpApp.getInstance().getQobuzClient().getArtistSimilar(artist.id);
                }

                @Override
                protected ContainerHandler getChildProvider(QobuzArtist artist) {
                    return new ArtistContainer(artist);
                }
            });
            return itemList;
        }
    }

    /**
     * Lists Qobuz genres as containers, each opening a DiscoverContainer of featured album lists.
     * The root browse2 calls it inline so genres appear directly under the root.
     */
    public class GenreContainer extends AbstractQobuzListContainer<QobuzGenre> {
        /**
         * Captured when the handler is constructed, so it holds the client's API object as it was
         * at that point.
         */
        final Qobuz qobuzApi = BubbleUpnpApp.getInstance().getQobuzClient().qobuz;

        public GenreContainer(String containerId) {
            super(containerId);
        }

        @Override
        protected List<QobuzGenre> fetchItems(Qobuz qobuz) {
            // Inserts a synthetic "all genres" entry at the front of the list. That entry has no
            // id, so its featured lists are requested with a null genre.
            List<QobuzGenre> genres = qobuzApi.getGenres().getItems();
            QobuzGenre neutralGenre = new QobuzGenre();
            neutralGenre.name = BubbleUpnpApp.getInstance().getString(R.string.all_genres);
            genres.add(0, neutralGenre);
            return genres;
        }

        @Override
        protected ContainerHandler getChildProvider(QobuzGenre genre) {
            return new DiscoverContainer(genre);
        }

        /**
         * One genre's featured album lists, pairing each feature type with a localized title at
         * the same index.
         */
        class DiscoverContainer extends ContainerHandler {
            final QobuzGenre genre;
            /**
             * The titles array must have at least as many entries as the types array, or the loop
             * below throws ArrayIndexOutOfBoundsException.
             */
            final String[] types = QobuzClient.GetFeaturedParameters.getTypes();
            final String[] titles = BubbleUpnpApp.getInstance().getResources().getStringArray(R.array.qobuz_featured_titles);

            public DiscoverContainer(QobuzGenre genre) {
                this.genre = genre;
            }

            @Override
            public List<org.jupnp.support.model.DIDLObject> browse2(SortCriterion[] orderBy) throws Exception {
                List<org.jupnp.support.model.DIDLObject> itemList = new ArrayList<>();
                // Adds one FeaturedAlbumsContainer per feature type, in the order of the types
                // array.
                for (int i = 0; i < types.length; i++) {
                    contentDirectory.addContainer(itemList, containerId, titles[i], new FeaturedAlbumsContainer(types[i], genre.id));
                }

                return itemList;
            }
        }
    }

    /**
     * Track search whose results are converted by TrackListContainer; the fixed container id comes
     * from the caller.
     */
    static class SearchTracksContainer extends TrackListContainer<Void> {
        final String query;

        public SearchTracksContainer(ContentDirectoryServiceImpl contentDirectory, String containerId, String query) {
            super(contentDirectory, null, containerId);
            this.query = query;
        }

        @Override
        protected List<QobuzTrack> fetchItems(Qobuz qobuz, Void data) {
            return qobuz.searchTracks(query).getItems();
        }
    }

    /**
     * Tracks for an artist found by name.
     */
    static class SearchTracksByArtistContainer extends TrackListContainer<Void> {
        final String artistName;

        public SearchTracksByArtistContainer(ContentDirectoryServiceImpl contentDirectory, String containerId, String artistName) {
            super(contentDirectory, null, containerId);
            this.artistName = artistName;
        }

        @Override
        protected List<QobuzTrack> fetchItems(Qobuz qobuz, Void data) {
            // Resolves the name to one artist first; when there is no match an empty list is
            // returned, so browse yields no items.
            final QobuzArtist artist = BubbleUpnpApp.getInstance().getQobuzClient().getArtistIdByName(artistName);
            if (artist == null)
                return new ArrayList<QobuzTrack>();

            return BubbleUpnpApp.getInstance().getQobuzClient().getAllArtistAppearances(artist.id);
        }
    }

    /**
     * Album search that returns at most one album, so browse yields zero or one container.
     */
    private class SearchAlbumsContainer extends AbstractQobuzListContainer<QobuzAlbum> {
        String query;
        boolean exactMatch;
        boolean filterOnArtistName;

        public SearchAlbumsContainer(String containerId, String query, boolean filterOnArtistName, boolean exactMatch) {
            super(containerId);
            this.query = query;
            this.filterOnArtistName = filterOnArtistName;
            this.exactMatch = exactMatch;
        }

        @Override
        protected List<QobuzAlbum> fetchItems(Qobuz qobuz) {
            // A null result from the client becomes an empty list.
            QobuzAlbum album = BubbleUpnpApp.getInstance().getQobuzClient().searchQobuzAlbum(query, filterOnArtistName, exactMatch);
            List<QobuzAlbum> albums = new ArrayList<>();
            if (album != null) {
                albums.add(album);
            }
            return albums;
        }

        @Override
        protected ContainerHandler getChildProvider(QobuzAlbum album) {
            return new AlbumTracksContainer(contentDirectory, album);
        }
    }

    /**
     * Artist search whose results open ArtistContainer pages.
     */
    private class SearchArtistsContainer extends AbstractQobuzListContainer<QobuzArtist> {
        String query;

        public SearchArtistsContainer(String containerId, String query) {
            super(containerId);
            this.query = query;
        }

        @Override
        protected List<QobuzArtist> fetchItems(Qobuz qobuz) {
            // Uses the API object passed in by browse2, taken from the shared client, rather than
            // calling the client wrapper methods.
            return qobuz.searchArtists(query).getItems();
        }

        @Override
        protected ContainerHandler getChildProvider(QobuzArtist artist) {
            return new ArtistContainer(artist);
        }
    }
}
