package com.evvera.android.bubbleupnp.mediaserver;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Video.VideoColumns;
import android.util.Log;
import com.evvera.android.bubbleupnp.AndroidUpnpService;
import com.evvera.android.utils.BaseApplication;
import com.evvera.upnp.servlets.FfmpegPCMDecodeServlet;
import com.real1.bebin2tv.R;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import javax.xml.parsers.DocumentBuilderFactory;
import app.audio.AudioFormats;
import app.audio.AudioUtils;
import app.audio.CollatorWrapper;
import app.audio.CommonUtils;
import org.jupnp.support.model.DIDLAttribute;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.DescMeta;
import org.jupnp.support.model.Protocol;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.dlna.DLNAProfiles;
import org.jupnp.support.model.item.AudioItem;
import org.jupnp.support.model.item.VideoItem;
import org.w3c.dom.Document;
import org.jupnp.support.contentdirectory.AbstractContentDirectoryService;
import org.jupnp.util.MimeType;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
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
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import app.audio.BitFlags;
import javax.servlet.http.HttpServletResponse;
import org.jupnp.support.model.BrowseResult;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.container.MusicAlbum;
import org.jupnp.support.model.container.PlaylistContainer;
import org.w3c.dom.Element;
import retrofit.RetrofitError;
import org.apache.commons.lang3.StringUtils;
import android.graphics.Bitmap;
import android.provider.MediaStore.MediaColumns;
import com.evvera.android.bubbleupnp.NowPlayingPrefsActivity;
import com.evvera.upnp.common.AbstractRenderer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import app.audio.ByteCodec;
import app.audio.MimeTypeUtils;
import app.upnp.avrenderer.UPnPAVRenderer;
import app.upnp.dlna.DlnaProtocols;
import androidx.documentfile.provider.DocumentFile;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.Person;
import org.jupnp.support.model.container.Album;
import org.jupnp.support.model.container.MusicArtist;
import org.jupnp.support.model.container.MusicGenre;
import org.jupnp.support.model.container.PhotoAlbum;
import org.jupnp.support.model.dlna.DLNAProtocolInfo;
import org.jupnp.support.model.item.ImageItem;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.item.Photo;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.DIDLUtils;
import javax.xml.parsers.DocumentBuilder;
import org.jupnp.support.model.PersonWithRole;
import org.jupnp.support.model.item.MusicTrack;
import android.content.Context;
import com.evvera.android.bubbleupnp.mediaserver.prefs.GooglePhotosPrefsActivity;
import com.evvera.android.utils.FileUtils;
import christophedelory.playlist.SpecificPlaylistFactory;
import app.audio.MediaFormats;
import app.audio.ImageFormats;
import org.jupnp.support.contentdirectory.ContentDirectoryErrorCode;
import org.jupnp.support.contentdirectory.ContentDirectoryException;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.container.StorageFolder;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.provider.MediaStore.Audio.Albums;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Images.Thumbnails;
import android.provider.OpenableColumns;
import android.util.Size;
import com.evvera.android.bubbleupnp.mediaserver.servlet.MimeTypeFileResource;
import com.evvera.android.utils.BitmapDownloader;
import com.evvera.android.utils.BitmapUtils;
import com.evvera.android.utils.Watchdog;
import java.io.FileNotFoundException;
import java.io.InputStream;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.provider.MediaStore.Images;
import com.evvera.android.bubbleupnp.BubbleUPnPBaseApplication;
import com.evvera.android.bubbleupnp.mediaserver.prefs.FilesystemPrefsActivity;
import java.util.concurrent.ScheduledExecutorService;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import com.evvera.android.bubbleupnp.LibraryPrefsActivity;
import com.evvera.android.bubbleupnp.mediaserver.prefs.AndroidLibraryPrefsActivity;
import com.evvera.android.utils.StorageVolumeFinder;
import app.settings.AppSettings;
import com.evvera.upnp.utils.didl.DIDLLite;
import java.util.HashSet;
import java.util.Set;
import java.util.LinkedHashMap;

/**
 * Extends the jupnp AbstractContentDirectoryService and overrides browse and search; search hands
 * a request to the superclass only when no SearchQuery claims its criteria and the request is not
 * a same-device one.
 */
public class ContentDirectoryServiceImpl extends AbstractContentDirectoryService {

    /**
     * Claims criteria of the form (upnp:class derivedfrom "object.item.videoItem" and dc:title
     * contains "X") and searches for X; the outer parentheses are escaped in the regex, so they
     * must appear literally in the criteria.
     */
    protected class VideoTitleSearchQuery extends SearchQuery {
        public VideoTitleSearchQuery() {
            super("\\(upnp:class derivedfrom \"object.item.videoItem\" and dc:title contains \"(.*)\"\\)");
        }

        @Override
        public List<DIDLObject> browseItems(String contextContainerId, String query, SortCriterion[] orderBy) throws Exception {
            // The query is wrapped in % wildcards before escaping, so searching for "cat" yields
            // the selection title LIKE '%cat%' and quote characters inside the query are escaped
            // by sqlEscapeString rather than ending the literal.
            String constraint = String.format("%s LIKE %s",
                    VideoColumns.TITLE, DatabaseUtils.sqlEscapeString("%" + query + "%"));
            // This FolderHandler constructor keeps the MediaStore video collection as its uri, so
            // only local videos are matched; the "0" id becomes the parent id of every returned
            // item.
            List<DIDLObject> containers = new FolderHandler("0", constraint).browse2(orderBy);

            // The four cloud drive roots are searched in parallel; the filter keeps only video
            // items whose title contains the query, compared case-insensitively.
            List<CloudSearchResult> cloudSearchResults = doCloudSearch(query, new com.evvera.android.bubbleupnp.AppUtils.DIDLObjectFilter() {
                @Override
                public boolean accept(DIDLObject didlObject, String query) {
                    // The instanceof test comes first, so containers and audio or image items
                    // returned by a cloud search are dropped before the title is looked at.
                    return didlObject instanceof VideoItem &&
                            substringTitleFilter.accept(didlObject, query);
                }
            });
            // Streaming services are not searched for videos, so their sections get empty lists
            // and contribute nothing to the presented results.
            return presentSearchResults(containers,
                    Collections.<DIDLObject>emptyList(),
                    Collections.<DIDLObject>emptyList(),
                    cloudSearchResults);
        }
    }

    // returns all audio items when the search criteria is exactly the given one
    protected class AudioContainerSearch extends SearchQuery {
        /**
         * Here the regex argument is a literal criteria string: extractGroup compares it with
         * equals, so it is never compiled as a pattern.
         */
        public AudioContainerSearch(String regex) throws PatternSyntaxException {
            super(regex);
        }

        @Override
        public String extractGroup(String str) {
            // Returning "" rather than null tells search that this query claims the criteria; an
            // empty group is fine because browseItems ignores it.
            if (str.equals(regex)) {
                return "";
            }
            return null;
        }

        @Override
        public List<DIDLObject> browseItems(String contextContainerId, String query, SortCriterion[] orderBy) throws Exception {
            // The query text and context container are ignored; every MediaStore audio row that
            // survives AudioCursorHandler's filters is returned, in the provider's title order.
            return new AudioContainerHandler("0", MediaStore.Audio.Media.EXTERNAL_CONTENT_URI).browse2(orderBy);
        }
    }

    protected class ArtistSearch extends SearchQuery {
        public ArtistSearch() throws PatternSyntaxException {
            // Claims (upnp:class = "object.container.person.musicArtist" and dc:title contains
            // "X") and searches artists for X.
            super("\\(upnp:class = \"object.container.person.musicArtist\" and dc:title contains \"(.*)\"\\)");
        }

        @Override
        public List<DIDLObject> browseItems(String contextContainerId, String query, SortCriterion[] orderBy) throws Exception {
            // The LIKE selection runs against the MediaStore Artists table through
            // AlbumContainerHandler, so local results are artist containers, each registering its
            // own albums handler for later browsing.
            String constraint = String.format("%s LIKE %s", "artist", DatabaseUtils.sqlEscapeString("%" + query + "%"));
            List<DIDLObject> containers = (new AlbumContainerHandler("0", constraint)).browse2(orderBy);

            // Method references adapt the TIDAL and Qobuz artist searches to the TidalSearchCall
            // and QobuzSearchCall interfaces that doTidalSearch and doQobuzSearch expect.
            List<DIDLObject> tidalContainers = doTidalSearch(query, TidalRootContainer::searchArtists);
            List<DIDLObject> qobuzContainers = doQobuzSearch(query, QobuzContentProvider::searchArtists);

            // Cloud drives are not searched for artists, so null is passed and
            // presentSearchResults builds no cloud sections.
            return presentSearchResults(containers, tidalContainers, qobuzContainers, null);
        }
    }

    // titles containing the query among the children of the searched container
    protected class FolderSearch extends SearchQuery {
        public FolderSearch() throws PatternSyntaxException {
            // The pattern has no surrounding parentheses and is matched with find(), so any
            // criteria containing dc:title contains "..." matches it; it is added last to
            // _searchQueries so every more specific query is tried first.
            super("dc:title contains \"(.*)\"");
        }

        @Override
        public List<DIDLObject> browseItems(String containerId, String query, SortCriterion[] orderBy) throws Exception {
            List<DIDLObject> result = new ArrayList<>();
            // Only containers already registered by an earlier browse can be searched this way; an
            // unknown or null id yields an empty result instead of an error.
            ContainerHandler handler = getContainerHandler(containerId);
            if (handler == null)
                return result;
            // The container is browsed in full with the client's sort order and filtered in
            // memory, keeping children whose title contains the query case-insensitively.
            for (DIDLObject object : handler.browse2(orderBy)) {
                if (substringTitleFilter.accept(object, query))
                    result.add(object);
            }
            return result;
        }
    }

    /**
     * Base of the search chain: extractGroup decides whether a criteria string belongs to this
     * query and returns the captured search text, then browseItems produces the objects for that
     * text.
     */
    protected abstract class SearchQuery {

        /**
         * Compiled lazily on the first extractGroup call and reused; subclasses that override
         * extractGroup with plain string comparisons leave it null.
         */
        protected Pattern compiledPattern;

        protected String regex;

        public SearchQuery(String contextIndependentRegex) {
            this.regex = contextIndependentRegex;
        }

        public String extractGroup(String str) {
            // A pattern that fails to compile is logged and treated as no match; since
            // compiledPattern stays null, compilation is retried and logged on every call.
            if (compiledPattern == null) {
                try {
                    compiledPattern = Pattern.compile(regex);
                } catch (PatternSyntaxException e) {
                    log.warning(String.format("cannot compile pattern: %s: %s", regex, e));
                    return null;
                }
            }
            // find() lets the pattern match anywhere in the criteria. Example: AudioTitleSearch on
            // (upnp:class derivedfrom "object.item.audioItem" and dc:title contains "love") gives
            // group 1 = love; the greedy (.*) extends to the last quote before the closing pattern
            // text.
            Matcher matcher = compiledPattern.matcher(str);
            if(!matcher.find())
                return null;
            // A pattern without a capturing group cannot supply search text, so it counts as not
            // matching.
            if(matcher.groupCount() < 1)
                return null;
            // Only the first group is returned; for AudioArtistSearch, whose pattern has two
            // groups, the text after upnp:artist contains is not used.
            return matcher.group(1);
        }

        /**
         * Receives the ContainerID of the Search action, the text from extractGroup and the
         * client's sort criteria, which most implementations ignore in favour of their own
         * ordering.
         */
        protected abstract List<DIDLObject> browseItems(String contextContainerId, String title, SortCriterion[] orderBy) throws Exception;
    }

    /**
     * Orders objects by creator: a non-null creator sorts before a null one, two nulls are equal,
     * and two names are compared with a default-locale Collator, so AllAlbumsHandler's "[All
     * albums]" list groups albums by artist.
     */
    private static class CreatorComparator implements Comparator<DIDLObject> {
		public int compare(DIDLObject object1, DIDLObject object2) {
			String creator1 = object1.getCreator();
			String creator2 = object2.getCreator();
			if(creator1 != null && creator2== null)
				return -1;
			if(creator1 == null && creator2 == null)
				return 0;
			if(creator1 == null && creator2 != null)
				return 1;
			Collator collator = Collator.getInstance();
			return collator.compare(creator1, creator2);
		}
    }

    /**
     * Locale-aware title ordering through CollatorWrapper; used for nearly every listing, for flat
     * search results and by filterBrowseResult to test whether a page is already in title order.
     */
    static class TitleComparator implements  Comparator<DIDLObject> {
        CollatorWrapper collator = new CollatorWrapper(Collator.getInstance());

        /**
         * The private constructor keeps instances to those created inside the enclosing class,
         * such as DIDLOBJECT_TITLE_COLLATOR.
         */
        private TitleComparator() {}

        public int compare(DIDLObject object1, DIDLObject object2) {
            try {
                return collator.compare(object1.getTitle(), object2.getTitle());
            } catch (NullPointerException e) {
                // workaround for a NullPointerException thrown from inside RuleBasedCollator
                if (Log.getStackTraceString(e).contains("RuleBasedCollator")) {
                    // When the collator fails on a null title, the pair is reported equal, leaving
                    // such objects wherever the sort places them.
                    if (object1.getTitle() == null || object2.getTitle() == null) {
                        return 0;
                    }
                    // Other collator failures fall back to String.compareTo, which compares UTF-16
                    // code units, so "Zebra" then sorts before "apple".
                    return object1.getTitle().compareTo(object2.getTitle());
                }
                // NullPointerExceptions raised anywhere other than inside RuleBasedCollator are
                // rethrown unchanged.
                throw e;
            }
        }
    }

    /**
     * Orders files by name with the same collator wrapper; the shared instance is
     * filenameCollator.
     */
    static class FileNameComparator implements Comparator<File> {
        CollatorWrapper collator = new CollatorWrapper(Collator.getInstance());
        @Override
        public int compare(File file1, File file2) {
            return collator.compare(file1.getName(), file2.getName());
        }
    }

	/**
	 * A node of the browse tree: it carries the id of the DIDL container it backs and produces
	 * that container's children in browse2; addContainer stores it in _containerHandlers so a
	 * later Browse of that id finds it.
	 */
	public static abstract class ContainerHandler {
		protected String containerId;

		public ContainerHandler() {}

		public ContainerHandler(String containerId) {this.containerId = containerId;}

		/**
		 * Cloud source handlers report their content flag here; doCloudSearch only searches a
		 * handler whose flag bit is set in _contentFlags.
		 */
		public int getContentFlag() {return -1;}

		/**
		 * presentSearchResults reads this for cloud roots: a section is added only when it is
		 * positive, and the value is also the key used to look up the section title in
		 * cloudNameResIdsFromContentFlag.
		 */
		public int getChildCount() {
			return -1;
		}

		/**
		 * Can be null for handlers built with a null id, such as the sub-handlers placed in a
		 * MultiContainer, until setId assigns one.
		 */
		public String getId2() { return containerId; }

		/**
		 * Returns this container's children; order may be null, and most implementations ignore it
		 * and sort themselves.
		 */
		public abstract List<DIDLObject> browse2(SortCriterion[] order) throws Exception;

		public void setId(String id) {containerId = id;}

		/**
		 * Local requests and requests from the app's own client pass; other remote requests do
		 * not. SonosContainerHandler uses the result to decide whether the Local and Cloud
		 * separators are shown.
		 */
		protected boolean isAccessAllowed() {return !org.jupnp.protocol.sync.ReceivingActionContext.isRemoteRequest() || org.jupnp.protocol.sync.ReceivingActionContext.isAppClientRequest();}
	}

    /**
     * Receives onContentChanged from fireRootContentChanged whenever the root listing may have
     * changed, such as after storage or USB events or a change of content flags.
     */
    public interface Callback2 {
        void onContentChanged();
    }

    private final static String ALBUM_ARTIST_COLUMN = "album_artist";
    public static final String ALBUM_ARTIST_COLUMN_SUPPORTED_KEY = "album_artist_column_supported";
    /**
     * Sum of every content flag constant except the two custom mount point flags:
     * 8+128+256+512+1024+2048+4096+8192+16384+32768+65536 = 130952, so custom mount points start
     * disabled.
     */
    public static final int ALL_CONTENT_FLAG = 130952;
    public static final int ANDROID_LIBRARY_CONTENT_FLAG = 2048;
    public static final int AUDIO_CAST_CONTENT_FLAG = 4096;
    /**
     * Marks URL paths whose remainder is the base64-encoded file path; encodeFilenameURLPath
     * writes this prefix and decodeFilenameURLPath strips it, both using the literal "/b64/".
     */
    protected static final String BASE64_PATH_SEGMENT = "/b64/";
    public static final int BOX_CONTENT_FLAG = 16384;
    protected static final String DRAWABLE_PREFIX = "/drawable";
    public static final int DROPBOX_CONTENT_FLAG = 256;
    /**
     * The three empty-media paths are served by getResource as 10000-byte NullInputStream bodies
     * with the matching mime type; the placeholder items from genErrorMessageItem point at them.
     */
    protected static final String EMPTY_MP3 = "/empty.mp3";
    protected static final String EMPTY_MP4 = "/empty.mp4";
    protected static final String EMPTY_PNG = "/empty.png";
    /**
     * Error placeholder containers get ids ending in this suffix; browse refuses to list them and
     * doCloudSearch treats a single such item as a failed search.
     */
    public static final String ERROR_MESSAGE_ITEM_ID_SUFFIX = "/error_message";
    public static final int FILESYSTEM_CONTENT_FLAG = 8;
    public static final int FILESYSTEM_CUSTOM_MOUNT_POINT1_FLAG = 16;
    public static final int FILESYSTEM_CUSTOM_MOUNT_POINT2_FLAG = 32;
    public static final int GOOGLE_DRIVE_CONTENT_FLAG = 512;
    public static final int GOOGLE_MUSIC_CONTENT_FLAG = 128;
    public static final int GOOGLE_PHOTOS_CONTENT_FLAG = 8192;
    protected static final String MS_DESC_NAMESPACE_URI = "urn:schemas-microsoft-com:WMPNSS-1-0/";
    /**
     * Stays null unless set elsewhere; while null, getResource handles no Picasa paths or
     * /picasathumbgen thumbnails and makeContentDIDLItem does no Picasa authority rewriting.
     */
    public static Uri PICASA_CONTENT_URI;
    public static final int QOBUZ_CONTENT_FLAG = 65536;
    /**
     * Set in the constructor and sent as the Server header of every getResource response; being
     * static, it holds the value from the most recently constructed instance.
     */
    public static String SERVER_HEADER;
    /**
     * Prefix of the ids produced by shortenPath; decodeFilenameURLPath maps such paths back
     * through _shortenPaths.
     */
    protected static final String SHORTEN_PATH_SEGMENT = "/shorten/";
    public static final int SKYDRIVE_CONTENT_FLAG = 1024;
    /**
     * Bounding size in pixels for generated thumbnails; getResource's thumbnail generation uses
     * the same value as the literal 160.
     */
    protected static final int THUMBNAIL_SIZE_PX = 160;
    /**
     * Path prefixes that getResource recognises for thumbnails generated on demand: image files,
     * video files, Picasa images and remote URLs respectively.
     */
    protected static final String THUMB_GEN_PATH_SEGMENT = "/thumbgen";
    protected static final String THUMB_GEN_PREFIX_PICASA = "/picasathumbgen";
    protected static final String THUMB_GEN_URL = "/urlthumbgen";
    protected static final String THUMB_GEN_VIDEO_PATH_SEGMENT = "/videothumbgen";
    public static final int TIDAL_CONTENT_FLAG = 32768;
    /**
     * Served by getResource as the alert drawable; addObjectAlbumArtPropertyWarningIcon points
     * error items at it.
     */
    protected static final String UNAVAILABLE_PREFIX = "/unavailable";
    private static final Logger log = Logger.getLogger(ContentDirectoryServiceImpl.class.getName());

    /**
     * Generic container class used for most synthetic folders such as menus, separators and error
     * containers.
     */
    public static final DIDLObject.Class CONTAINER_CLASS = new DIDLObject.Class("object.container");

    /**
     * Only what hasDifferentArtistSongs needs: it reads the row count of a per-album, per-artist
     * query.
     */
    private final static String[] mediaItemProjectionIsAlbumArtist = new String[]{
            AudioColumns.ALBUM_ID,
            AudioColumns.ARTIST,
    };

    /**
     * Column positions are relied on by index: _ID at 0, TITLE at 1 (getCursorTitle), SIZE at 2
     * (getCursorSize) and MIME_TYPE at 3 (getCursorMimeType); the other columns are looked up by
     * name.
     */
    private final static String[] mediaItemProjection = new String[] {
            AudioColumns._ID,
            AudioColumns.TITLE,
            AudioColumns.SIZE,
            AudioColumns.MIME_TYPE,
            AudioColumns.ARTIST,
            AudioColumns.ARTIST_ID,
            AudioColumns.ALBUM,
            AudioColumns.DURATION,
            AudioColumns.ALBUM_ID,
            AudioColumns.YEAR,
            AudioColumns.COMPOSER,
            AudioColumns.TRACK,
            AudioColumns.DATA,
            AudioColumns.IS_MUSIC,
    };

    /**
     * Same positions as mediaItemProjection, but the member's AUDIO_ID sits at index 0 so the id
     * read by AudioCursorHandler is the track id, and PLAY_ORDER is added for the playlist's
     * ordering.
     */
    private final static String[] playlistMediaItemProjection = new String[] {
            Audio.Playlists.Members.AUDIO_ID,
            AudioColumns.TITLE,
            AudioColumns.SIZE,
            AudioColumns.MIME_TYPE,
            AudioColumns.ARTIST,
            AudioColumns.ARTIST_ID,
            AudioColumns.ALBUM,
            AudioColumns.DURATION,
            AudioColumns.ALBUM_ID,
            AudioColumns.YEAR,
            AudioColumns.COMPOSER,
            AudioColumns.TRACK,
            AudioColumns.DATA,
            AudioColumns.IS_MUSIC,
            Audio.Playlists.Members.PLAY_ORDER,
    };

    /**
     * Keeps _ID, TITLE, SIZE and MIME_TYPE at positions 0 to 3 like the audio projection;
     * getResource's /videothumbgen lookup also reads column 0 of this projection.
     */
    private final static String[] videoItemProjection = new String[] {
            VideoColumns._ID,
            VideoColumns.TITLE,
            VideoColumns.SIZE,
            VideoColumns.MIME_TYPE,
            VideoColumns.ARTIST,
            VideoColumns.DURATION,
            VideoColumns.BUCKET_ID,
            VideoColumns.DATE_TAKEN,
            VideoColumns.DATA,
    };

    /**
     * Also keeps positions 0 to 3 fixed; BUCKET_DISPLAY_NAME supplies the album name when
     * BucketImagesHandler browses a whole uri.
     */
    private final static String[] imageItemProjection = new String[] {
            ImageColumns._ID,
            ImageColumns.TITLE,
            ImageColumns.SIZE,
            ImageColumns.MIME_TYPE,
            ImageColumns.DATA,
            ImageColumns.BUCKET_ID,
            ImageColumns.DATE_TAKEN,
            ImageColumns.BUCKET_DISPLAY_NAME,
    };

    /**
     * Maps a cloud content flag to the string resource naming that service; presentSearchResults
     * uses it for cloud section titles.
     */
    static final Map<Integer, Integer> cloudNameResIdsFromContentFlag = new HashMap<Integer, Integer>();

    static {
       cloudNameResIdsFromContentFlag.put(ContentDirectoryServiceImpl.GOOGLE_DRIVE_CONTENT_FLAG, R.string.google_drive);
       cloudNameResIdsFromContentFlag.put(ContentDirectoryServiceImpl.SKYDRIVE_CONTENT_FLAG, R.string.onedrive);
       cloudNameResIdsFromContentFlag.put(ContentDirectoryServiceImpl.DROPBOX_CONTENT_FLAG, R.string.dropbox);
       cloudNameResIdsFromContentFlag.put(ContentDirectoryServiceImpl.BOX_CONTENT_FLAG, R.string.box);
   }

    /**
     * Evaluated once when the class loads; getCursorMimeType applies its audio/quicktime rewrite
     * only when it is true.
     */
    static boolean isHuaweiNougatOrLater = com.evvera.android.utils.AppUtils.isNougatOrLater() && com.evvera.android.utils.AppUtils.isHuaweiDevice();

    /**
     * Shared file-name comparator instance.
     */
    static final FileNameComparator filenameCollator = new FileNameComparator();

    public final static CreatorComparator DIDLOBJECT_CREATOR_COLLATOR = new CreatorComparator();
    public final static TitleComparator DIDLOBJECT_TITLE_COLLATOR = new TitleComparator();

    /**
     * Case-insensitive equality on title, used by ExactAlbumTitleSearch's cloud filter.
     */
    static com.evvera.android.bubbleupnp.AppUtils.DIDLObjectFilter exactTitleFilter = new com.evvera.android.bubbleupnp.AppUtils.DIDLObjectFilter() {
        @Override
        public boolean accept(DIDLObject didlObject, String query) {
            return CommonUtils.equalsIgnoreCase(didlObject.getTitle(), query);
        }
    };

    /**
     * Case-insensitive substring match on title, shared by FolderSearch and the video, album and
     * audio title searches.
     */
    static com.evvera.android.bubbleupnp.AppUtils.DIDLObjectFilter substringTitleFilter = new com.evvera.android.bubbleupnp.AppUtils.DIDLObjectFilter() {
        @Override
        public boolean accept(DIDLObject didlObject, String query) {
            return CommonUtils.containsIgnoreCase(didlObject.getTitle(), query);
        }
    };

    static com.evvera.android.bubbleupnp.AppUtils.DIDLObjectFilter artistSubStringFilter = new com.evvera.android.bubbleupnp.AppUtils.DIDLObjectFilter() {
        @Override
        public boolean accept(DIDLObject didlObject, String query) {
            return CommonUtils.containsIgnoreCase(didlObject.getCreator(), query);
        }
    };

    /**
     * Registered in startWatchingExternalStorage and released in stopWatchingExternalStorage,
     * which shutdown calls.
     */
    BroadcastReceiver _externalStorageReceiver;
    /**
     * Absolute path of the external storage directory, refreshed on each storage broadcast and
     * null when none exists; addMSFolderPathMetadata strips it from item paths.
     */
    protected String _externalStorageRoot;
    /**
     * Single listener; setListener replaces any previous one.
     */
    Callback2 _listener;
    BroadcastReceiver _usbStorageReceiver;
    /**
     * Handler() binds to the Looper of the thread running the constructor, so cache expiry and the
     * delayed USB refresh run on that thread.
     */
    final Handler _handler = new Handler();
    /**
     * Order matters: search runs only the first query whose extractGroup returns a non-null value.
     */
    final List<SearchQuery> _searchQueries = new ArrayList<>();
    /**
     * Bitmask of enabled sources, tested with BitFlags.isBitSet; setContentFlags replaces it and
     * rebuilds the fixed-id handlers.
     */
    protected int _contentFlags = ALL_CONTENT_FLAG;
    /**
     * When false, PlaylistItemsContainerHandler returns genReqLicensedVersionItem instead of the
     * playlist's contents.
     */
    protected boolean _isFSL = true;
    /**
     * Written by the background probe started in the constructor; until that finishes it is false
     * and AlbumsHandler uses the projection without album_artist.
     */
    private boolean _isAlbumArtistColumnSupported = false;
    /**
     * Directories hidden from remote clients; isExcludedRemoteFile checks containment and
     * isExcludedRemoteDir checks equality.
     */
    private List<File> _excludedRemoteDirs = new ArrayList<>();
    /**
     * Registry of every handler by container id; addContainer writes to it while listings are
     * built, so it grows as clients navigate, and several browse threads can use it at once.
     */
    ConcurrentHashMap<String, ContainerHandler> _containerHandlers = new ConcurrentHashMap<>();
    /**
     * Every object returned by filterBrowseResult, keyed by id; METADATA browses are answered only
     * from here, so an object's metadata can be fetched only after it was listed, except the root
     * seeded by the constructor.
     */
    ConcurrentHashMap<String, DIDLObject> _didlObjects = new ConcurrentHashMap<>();
    /**
     * Cloud search handlers keyed "<root id>/search/<query>"; nothing here removes entries, and
     * each CachingHandler empties its own result after 60 s so a repeated query refetches through
     * the same handler.
     */
    Map<String, ContainerHandler> _searchContainerHandlers = new HashMap<>();
    /**
     * Set by updateExternalStorageState; while false getResource refuses everything except
     * placeholders and drawables, and the root lists only custom mount points.
     */
    boolean _externalStorageAvailable = false;
    /**
     * When true, the root lists the music sub-containers directly instead of a single Music
     * container.
     */
    boolean _isMusicFolderAtRoot = false;
    /**
     * Maps ids made by shortenPath to the full encoded paths they stand for; decodeFilenameURLPath
     * reads it.
     */
    Map<String, String> _shortenPaths = new HashMap<>();
    protected final AndroidUpnpService _context;
    protected final LocalMediaServer _mediaServer;
    protected final ContentResolver _contentResolver;
    /**
     * Made namespace-aware in the constructor so createElementNS builds properly qualified desc
     * elements.
     */
    DocumentBuilderFactory _docBuilderFactory;

    public ContentDirectoryServiceImpl(AndroidUpnpService service, LocalMediaServer mediaServer) {
        // Advertised search capabilities are upnp:class, dc:title and upnp:artist; the sort
        // capabilities list is empty.
        super(Arrays.asList(new String[]{"upnp:class", "dc:title", "upnp:artist"}), new ArrayList<String>());
        _context = service;
        _mediaServer = mediaServer;
        _contentResolver = service.getContentResolver();
        _docBuilderFactory = DocumentBuilderFactory.newInstance();
        _docBuilderFactory.setNamespaceAware(true);

        // Root container "0" with parent "-1", handled by SonosContainerHandler, whose no-argument
        // constructor uses id "0".
        Container rootContainer = new Container("0", "-1", "Root", null, CONTAINER_CLASS, null);
        addContainer(rootContainer, new SonosContainerHandler());
        // Seeded into _didlObjects so a METADATA browse of the root works before anything has been
        // listed.
        _didlObjects.put(rootContainer.getId(), rootContainer);

        // All queries but the final FolderSearch are wrapped in CachedSearch, which reuses the
        // latest result for the same container and text for 60 s.
        _searchQueries.add(new CachedSearch(new AlbumTitleSearch()));
        _searchQueries.add(new CachedSearch(new ExactAlbumTitleSearch()));
        _searchQueries.add(new CachedSearch(new AlbumArtistSearch()));
        _searchQueries.add(new CachedSearch(new ArtistSearch()));
        _searchQueries.add(new CachedSearch(new PlaylistSearch()));
        _searchQueries.add(new CachedSearch(new AudioTitleSearch()));
        _searchQueries.add(new CachedSearch(new AudioArtistSearch()));
        _searchQueries.add(new CachedSearch(new VideoTitleSearchQuery()));
        // These three match only when the criteria equal their string exactly, so a criteria with
        // any extra clause falls through to later queries.
        _searchQueries.add(new CachedSearch(new AudioContainerSearch("upnp:class derivedfrom \"object.item.audioItem\"")));
        _searchQueries.add(new CachedSearch(new AudioContainerSearch("upnp:class derivedfrom \"object.item.audioItem\" and @refID exists false")));
        _searchQueries.add(new CachedSearch(new AudioContainerSearch("(upnp:class derivedfrom \"object.item.audioItem.musicTrack\")")));
        // RootFolderSearch and ImageContainerSearch match by prefix, so conditions appended after
        // the class clause are ignored and all videos or all images are returned.
        _searchQueries.add(new CachedSearch(new RootFolderSearch("(upnp:class derivedfrom \"object.item.videoItem\")")));
        _searchQueries.add(new CachedSearch(new ImageContainerSearch("(upnp:class derivedfrom \"object.item.imageItem\")")));
        // FolderSearch comes last because its pattern matches any criteria containing dc:title
        // contains "...", which would otherwise claim requests meant for the specific queries
        // above.
        _searchQueries.add(new FolderSearch());

        // Produces "Android, UPnP/1.0 DLNADOC/1.50, <app name>/<version name>" for the Server
        // header of served resources.
        SERVER_HEADER = String.format("Android, UPnP/1.0 DLNADOC/1.50, %s/%s", service.getString(R.string.app_name),
                com.evvera.android.utils.AppUtils.getVersionName(service));

        // Registers the storage receivers and computes the initial availability before any handler
        // is built.
        startWatchingExternalStorage();
        // The album_artist probe runs on its own thread so the MediaStore query does not block
        // construction; its result lands in _isAlbumArtistColumnSupported later.
        Executors.newSingleThreadExecutor().execute(() -> checkAlbumArtistColumnSupport());
        // Registers handlers for the fixed ids "4", "5", "6", "7", "F", "15", "16" and "1", so
        // those ids can be browsed without first listing the root; they reflect the default
        // all-sources flags until setContentFlags runs.
        createXbox360ContainerHandlers();
        createSonosContainerHandlers();
    }

    // adds a thumbnail resource pointing to the album art, preferring a DLNA thumbnail profile
    private void addAlbumArtResource(DIDLObject object) {
        // Starts with the first album art URI, then prefers one tagged with a PNG_TN or JPEG_TN
        // profileID; with a JPEG_LRG entry followed by a JPEG_TN entry, the JPEG_TN URI is chosen.
        URI albumArtUri = object.getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM_ART_URI.class);
        for (DIDLObject.Property property : object.getProperties(DIDLObject.Property.UPNP.ALBUM_ART_URI.class)) {
            DIDLObject.Property profileId = property.getAttribute("profileID");
            if (profileId != null) {
                String value = ((DIDLAttribute) profileId.getValue()).getValue();
                if (DLNAProfiles.PNG_TN.getCode().equals(value) || DLNAProfiles.JPEG_TN.getCode().equals(value)) {
                    albumArtUri = (URI) property.getValue();
                    break;
                }
            }
        }
        if (albumArtUri != null) {
            // The extra resource always advertises image/jpg with DLNA.ORG_PN=JPEG_TN, whatever
            // the chosen URI actually serves.
            ProtocolInfo info = new ProtocolInfo(Protocol.HTTP_GET, "*", "image/jpg", "DLNA.ORG_PN=JPEG_TN");
            object.addResource(new Res(info, null, albumArtUri.toString()));
        }
    }

    // adds WAV and LPCM transcoded resources unless the item already offers them
    private void addAudioTranscodeResources(AudioItem item) {
        // The first resource's URL is what the decoder servlet transcodes, so an item without
        // resources gets no transcode variants.
        Res firstResource = item.getFirstResource();
        if (firstResource == null) {
            log.warning("audio item has no resource: " + item.getTitle());
            return;
        }
        // For PS4 requests (isPS4Request) only the M4A mime rewrite below applies; the method
        // returns before adding any transcode resources.
        boolean isPS4 = org.jupnp.protocol.sync.ReceivingActionContext.isPS4Request();
        boolean hasWav = false;
        boolean hasL16 = false;
        for (Res res : item.getResources()) {
            // Resources without a parsable content format are ignored when checking for existing
            // WAV or L16 variants.
            MimeType contentFormatMimeType = res.getProtocolInfo().getContentFormatMimeType();
            if (contentFormatMimeType == null) {
                continue;
            }
            String format = AudioFormats.getFormatByMime(contentFormatMimeType.toStringNoParameters());
            if (isPS4 && "M4A".equals(format)) {
                // Keeps protocol, network and additional info and only swaps the content format to
                // audio/mp4.
                res.setProtocolInfo(new ProtocolInfo(res.getProtocolInfo().getProtocol(), res.getProtocolInfo().getNetwork(), "audio/mp4", res.getProtocolInfo().getAdditionalInfo()));
                log.info("PS4: M4A => audio/mp4");
                continue;
            }
            // Compared without parameters, so audio/L16;rate=44100;channels=2 counts as an
            // existing L16 resource.
            if ("audio/l16".equalsIgnoreCase(contentFormatMimeType.toStringNoParameters())) {
                hasL16 = true;
                continue;
            }
            if ("WAV".equals(format)) {
                hasWav = true;
            }
        }
        if (isPS4) {
            return;
        }
        long bitrate = AudioUtils.byteRate(44100, 2, 2);
        // WAV is added only when no existing resource is WAV and org.jupnp.protocol.sync.ReceivingActionContext.isPS3Request() is false.
        if (!hasWav && !org.jupnp.protocol.sync.ReceivingActionContext.isPS3Request()) {
            // The WAV variant is described as 2 channels at 44100 Hz, with its duration copied
            // from the first resource.
            ProtocolInfo info = new ProtocolInfo(Protocol.HTTP_GET, "*", "audio/wav", "*");
            Res res = new Res(info, null, null, null,
                    _mediaServer.getUrl(FfmpegPCMDecodeServlet.makeTranscodeUrlPath(firstResource.getValue(), "wav")));
            res.setNrAudioChannels(2L);
            res.setBitsPerSample(bitrate);
            res.setSampleFrequency(44100L);
            res.setBitrate(bitrate);
            res.setDuration(firstResource.getDuration());
            item.addResource(res);
        }
        // The L16 variant is added unless some resource already advertises audio/l16,
        // independently of the WAV check.
        if (!hasL16) {
            // Requests recognised by isXbox360Request get the bare audio/L16 mime; other clients
            // get the parameterised PCM mime built from 16 bits, 44100 Hz and 2 channels.
            String mimeType = org.jupnp.protocol.sync.ReceivingActionContext.isXbox360Request() ? "audio/L16" : AudioUtils.buildPcmMimeType(16, 44100, 2);
            ProtocolInfo info = new ProtocolInfo(Protocol.HTTP_GET, "*", mimeType, "DLNA.ORG_PN=LPCM");
            Res res = new Res(info, null, null, null,
                    _mediaServer.getUrl(FfmpegPCMDecodeServlet.makeTranscodeUrlPath(firstResource.getValue(), "L16")));
            res.setNrAudioChannels(2L);
            res.setNrAudioChannels(2L);
            res.setBitsPerSample(bitrate);
            res.setSampleFrequency(44100L);
            res.setBitrate(bitrate);
            res.setDuration(firstResource.getDuration());
            item.addResource(res);
        }
    }

    /**
     * Marks the container with an empty desc block whose id is
     * requiresReadExternaStoragePermission in the BubbleUPnP namespace; only the id carries
     * information, and a failure to build it is just logged.
     */
    private void addRequiresReadExternaStoragePermissionMetadata(Container container) {
        try {
            Document document = _docBuilderFactory.newDocumentBuilder().newDocument();
            document.appendChild(document.createElementNS("urn:fourthline-org:cling:support:content-directory-desc-1-0",
                    "desc-wrapper"));
            container.addDescMetadata(new DescMeta<>("requiresReadExternaStoragePermission", null,
                    URI.create("urn:schemas-bubblesoftapps-com:BubbleUPnP/"), document));
        } catch (Exception e) {
            log.warning("cannot create Desc Meta: " + e);
        }
    }

    /**
     * The subtitle document's uri with ".srt" appended is encoded into a /b64/ path; getResource
     * takes the mime type from that suffix and opens the document through baseName of the decoded
     * string.
     */
    private void addVideoItemSubtitle(VideoItem item, androidx.documentfile.provider.DocumentFile videoFile, androidx.documentfile.provider.DocumentFile subtitleFile) {
        try {
            addVideoItemSubtitleURL(item,
                    makeStreamUrl(encodeFilenameURLPath(String.format("%s.srt", subtitleFile.getUri().toString()))));
        } catch (IOException e) {
            log.warning("error adding subtitle: " + e);
        }
    }

    /**
     * Adds the subtitle as a text/srt resource, then SEC CaptionInfoEx and CaptionInfo properties
     * carrying sec:type="srt"; if the URL cannot be parsed as a URI, the resource stays added but
     * the two properties are not.
     */
    public static void addVideoItemSubtitleURL(VideoItem item, String url) {
        Res res = new Res();
        res.setProtocolInfo(new ProtocolInfo("http-get:*:text/srt:*"));
        try {
            res.setValue(url);
            item.addResource(res);
            URI uri = new URI(url);
            List<DIDLObject.Property<DIDLAttribute>> attributes = new ArrayList<>();
            attributes.add(new DIDLObject.Property.SEC.TYPE(new DIDLAttribute("http://www.sec.co.kr/", "sec", "srt")));
            item.addProperty(new DIDLObject.Property.SEC.CAPTIONINFOEX(uri, attributes));
            item.addProperty(new DIDLObject.Property.SEC.CAPTIONINFO(uri, attributes));
        } catch (URISyntaxException e) {
            log.warning("error adding subtitle: " + e);
        }
    }

    /**
     * Only reports, through BaseApplication.logError, remote action requests that carry no local
     * host address; local calls have no request message and return at once, and the request itself
     * is never altered.
     */
    private void checkAction() {
        org.jupnp.model.message.control.RemoteActionRequestMessage action = org.jupnp.protocol.sync.ReceivingActionContext.getRequestMessage();
        if (action == null)
            return;

        if (action.getLocalHostAddress() == null) {
            BaseApplication.logError(new Exception("No Local Address for remote action"));
        }
    }

	/**
	 * Task run by the thread pool in the multi-source doCloudSearch; the root handler is looked up
	 * when the task runs, so a source whose root was never registered yields an empty list.
	 */
	class CloudSearchTask implements Callable<List<DIDLObject>> {

		private final String containerId;
		private final String query;
		private final com.evvera.android.bubbleupnp.AppUtils.DIDLObjectFilter filter;

		CloudSearchTask(String containerId, String query, com.evvera.android.bubbleupnp.AppUtils.DIDLObjectFilter filter) {
			this.containerId = containerId;
			this.query = query;
			this.filter = filter;
		}

		@Override
		public List<DIDLObject> call() {
			return doCloudSearch(getContainerHandler(containerId), query, filter);
		}

		public String getContainerId() {
			return containerId;
		}
	}

	interface QobuzSearchFunction {
		List<DIDLObject> search(QobuzContentProvider handler, String query) throws Exception;
	}

	interface TidalSearchFunction {
		List<DIDLObject> search(TidalRootContainer handler, String query) throws Exception;
	}

	/**
	 * Lists the playlists saved by the app as PlaylistContainer children with ids "<container
	 * id>/<name>" and the server's friendly name as creator.
	 */
	class PlaylistsHandler extends ContainerHandler {
		PlaylistsHandler(String id) {
			super(id);
		}

		@Override
		public List<DIDLObject> browse2(SortCriterion[] order) throws Exception {
			// Remote clients get a single error item when saved playlist browsing is disabled for
			// them in the remote browsing preferences.
			if (org.jupnp.protocol.sync.ReceivingActionContext.isRemoteRequest() && !MediaServerRemoteBrowsingPrefsActivity.isSavedPlaylistsRemoteEnabled(BubbleUpnpApp.getInstance2()))
				return genRemoteBrowsingDisabledErrorMessageItem(containerId, R.string.saved_playlists);

			List<DIDLObject> items = new ArrayList<DIDLObject>();
			for(String name: PlaylistUtils.getFilteredPlaylistNames(null)) {
				PlaylistContainer cntr = new PlaylistContainer(containerId + "/" + name, containerId, name, _mediaServer.getLocalDevice().getDetails().getFriendlyName(), null);
				// Each playlist gets a PlaylistItemsContainerHandler, so browsing its id loads
				// that playlist by name.
				addContainer(items, cntr, new PlaylistItemsContainerHandler(cntr.getId(), name));
			}
			return items;
		}
	}

	/**
	 * Albums list headed by an "[All albums]" container listing every album sorted by creator.
	 */
	class AlbumsWithAllAlbumsHandler extends AlbumContainerHandler {
		/**
		 * The String constructor of AlbumContainerHandler queries the MediaStore Artists table
		 * with no selection, so the inherited listing is one container per artist.
		 */
		public AlbumsWithAllAlbumsHandler(String id) {
			super(id);
		}

		@Override
		public List<DIDLObject> browse2(SortCriterion[] order) throws Exception {
			// The normal listing is built first so the extra entry can be inserted at index 0,
			// ahead of the sorted children.
			List<DIDLObject> items = super.browse2(order);
			Container container = new Container(containerId + "/AllAlbums", containerId,
					String.format("[%s]", BubbleUpnpApp.getInstance2().getString(R.string.all_allbums)), null,
					CONTAINER_CLASS, null);
			// The anonymous AlbumsHandler lists every album and re-sorts it by creator, that is by
			// album artist, instead of the title order AlbumsHandler applies.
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

	/**
	 * Memoises another handler's browse2 result: the first call fills the cache and schedules
	 * clearCache on _handler after cacheTimeMs (60 s by default); sort criteria passed while the
	 * cache is full are ignored.
	 */
	protected class CachingHandler extends ContainerHandler {
		List<DIDLObject> cachedItems;
		ContainerHandler source;
		int cacheTimeMs;

		public CachingHandler(ContainerHandler source) {
			this(source, 60000);
		}

		public CachingHandler(ContainerHandler source, int cacheTimeMs) {
			// Copies the source's id at construction time; a later setId on the source is not
			// reflected here.
			super(source.getId2());
			this.source = source;
			this.cacheTimeMs = cacheTimeMs;
		}

		@Override
		public synchronized List<DIDLObject> browse2(SortCriterion[] order) throws Exception {
			if (cachedItems == null) {
				cachedItems = source.browse2(order);
				// A cache time of zero or less schedules no expiry, so the result stays until
				// clearCache is called.
				if (cacheTimeMs > 0)
					_handler.postDelayed(this::clearCache, cacheTimeMs);
			}
			// Every caller receives the same list instance until it expires.
			return cachedItems;
		}

		public synchronized void clearCache() {
			cachedItems = null;
		}
	}

	/**
	 * Implemented by cloud handlers that can create a handler listing search hits for a query;
	 * doCloudSearch only searches sources that implement it.
	 */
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

	/**
	 * Probes once whether the MediaStore albums table has an album_artist column and stores the
	 * answer in default SharedPreferences, so later starts only read the flag; a failed probe
	 * stores nothing and is retried on the next start.
	 */
	private void checkAlbumArtistColumnSupport() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
		if (prefs.contains("album_artist_column_supported")) {
			_isAlbumArtistColumnSupported = prefs.getBoolean("album_artist_column_supported", false);
			log.info(String.format("Album Artist column supported: %s", _isAlbumArtistColumnSupported));
			return;
		}
		try {
			long start = SystemClock.uptimeMillis();
			// A null projection returns every column, which lets getColumnIndex test for
			// album_artist.
			Cursor cursor = _contentResolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null, null, null, null);
			AppUtils.checkCursor(cursor);
			_isAlbumArtistColumnSupported = cursor.getColumnIndex("album_artist") != -1;
			cursor.close();
			long elapsed = SystemClock.uptimeMillis() - start;
			log.info(String.format(Locale.ROOT, "Album Artist column supported: %s, request took %dms",
					_isAlbumArtistColumnSupported, elapsed));
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("album_artist_column_supported", _isAlbumArtistColumnSupported);
			// commit() writes synchronously, which is acceptable on the background thread running
			// this method.
			editor.commit();
		} catch (Exception e) {
			log.warning("request failed: " + e);
		}
	}

	/**
	 * Returns a complete BrowseResult holding an error item when a remote client may not browse,
	 * or null so the caller carries on normally.
	 */
	private BrowseResult checkAllowedRemoteClient(String objectId) throws Exception {
		// the client of a request from another device (none for the app's own or this device's)
		org.jupnp.model.message.control.RemoteActionRequestMessage remoteClient = org.jupnp.protocol.sync.ReceivingActionContext.isRemoteRequest() ? org.jupnp.protocol.sync.ReceivingActionContext.getRequestMessage() : null;
		if (remoteClient == null) {
			return null;
		}
		String errorMessage;
		// With remote browsing enabled, an empty allow list admits every client; a non-empty one
		// must name the client's address.
		if (MediaServerPrefsActivity.isRemoteBrowsingEnabled(_context)) {
			String allowedAddresses = MediaServerPrefsActivity.getAllowedRemoteClients(_context);
			if (!StringUtils.isEmpty(allowedAddresses) && !Arrays.asList(allowedAddresses.split("[^0-9A-Za-z.:%]+")).contains(remoteClient.getRemoteHostAddress())) {
				errorMessage = _context.getString(R.string.ip_address_not_allowed_to_browse);
			} else {
				errorMessage = null;
			}
		} else {
			errorMessage = _context.getString(R.string.remote_browsing_disabled_global, Build.MODEL,
					com.evvera.android.bubbleupnp.AppUtils.buildSettingsBreadcrumb(BubbleUpnpApp.getInstance2().getString(R.string.local_and_cloud),
					BubbleUpnpApp.getInstance2().getString(R.string.configure_media_allowed_for_remote_browsing)));
		}
		if (errorMessage == null) {
			return null;
		}
		log.info("checkAllowedRemoteClient: " + errorMessage);
		DIDLContent content = new DIDLContent();
		// The requested object id is passed as the third argument, which genErrorMessageItem reads
		// for isXbox360Request clients: "15" makes each line a video item and "16" makes
		// 11-character lines.
		for (DIDLObject object : genErrorMessageItem("0", errorMessage, objectId)) {
			content.addObject(object);
		}
		String didl = new org.jupnp.support.contentdirectory.DIDLParser().generate(content);
		// Count and total matches both equal the number of generated error items.
		return new BrowseResult(didl, content.getCount(), content.getCount());
	}

	private InputStreamResource createDrawableInputStreamResource(String path, javax.servlet.http.HttpServletRequest request, HttpServletResponse response, int resId)
			throws IOException {
		// Whatever the drawable's real format, the response is labelled with PNG_TN's content
		// format, and the descriptor's length becomes the resource length.
		AssetFileDescriptor descriptor = _context.getResources().openRawResourceFd(resId);
		DLNAProfiles profile = DLNAProfiles.PNG_TN;
		JettyUtils.handleGetContentFeaturesHeader(request, response, profile.getContentFormat());
		return new InputStreamResource(path, descriptor.createInputStream(), descriptor.getLength(),
				profile.getContentFormat());
	}

	private InputStreamResource createEmptyInputStreamResource(String path, String contentType, javax.servlet.http.HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		// The body is 10000 bytes of no real media, so clients get a fixed-size stream of the
		// declared type.
		org.apache.commons.io.input.NullInputStream stream = new org.apache.commons.io.input.NullInputStream(10000L);
		JettyUtils.handleGetContentFeaturesHeader(request, response, contentType);
		return new InputStreamResource(path, stream, stream.getSize(), contentType);
	}

	/**
	 * Builds a desc block in the WMPNSS namespace: a desc-wrapper root holding one
	 * microsoft:<name> element with value as text; ("folderPath", "folderPath", "Music\Rock")
	 * yields <microsoft:folderPath>Music\Rock</microsoft:folderPath>.
	 */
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
		// Id "1" gets a second root handler, so browsing "1" lists the same children as "0" with
		// "1" as their parent.
		_containerHandlers.put("1", new SonosContainerHandler("1"));
	}

	/**
	 * Rebuilds the fixed-id handlers from the current _contentFlags; called by the constructor and
	 * by setContentFlags.
	 */
	private void createXbox360ContainerHandlers() {
		// Old entries are removed first, so a source that was switched off leaves no handler
		// behind for its ids.
		_containerHandlers.remove("4");
		_containerHandlers.remove("5");
		_containerHandlers.remove("6");
		_containerHandlers.remove("7");
		_containerHandlers.remove("F");
		_containerHandlers.remove("15");
		_containerHandlers.remove("16");
		// Id "7" merges several sub-handlers; when remote music browsing is disabled it returns an
		// error item instead.
		MultiContainer musicHandler = new MultiContainer("7") {
			@Override
			public List<DIDLObject> browse2(SortCriterion[] order) throws Exception {
				if (!MediaServerRemoteBrowsingPrefsActivity.isRemoteMusicEnabled(BubbleUpnpApp.getInstance2()))
					return genRemoteBrowsingDisabledErrorMessageItem(containerId, R.string.music);
				return super.browse2(order);
			}
		};
		// Bit 4096 is AUDIO_CAST_CONTENT_FLAG; the Audio Cast album is offered under "7" only when
		// the feature is supported and enabled for remote browsing.
		if (BitFlags.isBitSet(_contentFlags, 4096) && AudioCastPrefsActivity.isAudioCastSupported()
				&& MediaServerRemoteBrowsingPrefsActivity.isAudioCastRemoteEnabled(BubbleUpnpApp.getInstance2())) {
			musicHandler.addContainer2(new ContainerHandler(null) {
				@Override
				public List<DIDLObject> browse2(SortCriterion[] order) throws Exception {
					List<DIDLObject> items = new ArrayList<>();
					MusicAlbum album = new MusicAlbum("Audio Cast", containerId,
							String.format("[%s]", _context.getString(R.string.audio_cast)), null, null);
					addContainer(items, album, new AudioCastDirectory(album.getId(), ContentDirectoryServiceImpl.this));
					return items;
				}
			});
		}
		// Bit 2048 is ANDROID_LIBRARY_CONTENT_FLAG: "4" all tracks, "5" genres, "6" artists headed
		// by [All albums], "15" all videos and "16" all images, plus the albums list inside "7".
		if (BitFlags.isBitSet(_contentFlags, 2048)) {
			// These handlers take a MediaStore uri path as their container id, so the ids of their
			// children start with that path and browse's prefix fallback can rebuild them.
			_containerHandlers.put("4",
					new AudioContainerHandler(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.getPath()));
			_containerHandlers.put("5",
					new GenresBrowser(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI.getPath()));
			_containerHandlers.put("6",
					new AllAlbumsHandler(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI.getPath()));
			musicHandler.addContainer2(new AlbumsHandler(null));
			_containerHandlers.put("15",
					new FolderHandler("15", MediaStore.Video.Media.EXTERNAL_CONTENT_URI));
			_containerHandlers.put("16",
					new BucketImagesHandler("16", MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
		}
		// "7" is registered only when at least one sub-handler was added; otherwise browsing "7"
		// fails with NO_SUCH_OBJECT.
		if (!musicHandler.isEmpty3()) {
			_containerHandlers.put("7", musicHandler);
		}
		// "F" is always registered and merges MediaStore playlists with the app's saved playlists.
		MultiContainer playlistsHandler = new MultiContainer("F");
		playlistsHandler.addContainer2(new PlaylistHandler(null));
		playlistsHandler.addContainer2(new PlaylistsHandler(null));
		_containerHandlers.put("F", playlistsHandler);
	}

	// "/shorten/" paths map to a stored full path, "/b64/" paths carry the file path base64-encoded
	private String decodeFilenameURLPath(String path) throws IOException {
		// A "/shorten/<hash>.srt" id is first replaced by the path stored by shortenPath; an id
		// with no stored path throws IOException.
		if (path.startsWith("/shorten/")) {
			String fullPath = _shortenPaths.get(path);
			if (fullPath == null) {
				throw new IOException("invalid shorten path: " + path);
			}
			log.info(String.format("mapped %s => %s", path, fullPath));
			path = fullPath;
		}
		// Paths without the /b64/ prefix, such as MediaStore paths, are returned unchanged for the
		// caller to interpret.
		if (!path.startsWith("/b64/")) {
			return path;
		}
		// For "/b64/<code>.mp3", substring(5) drops "/b64/", withoutExtension drops ".mp3", and
		// the decoded bytes become the original path string using the platform charset.
		return new String(net.iharder.Base64.decode(app.audio.CommonUtils.withoutExtension(path.substring(5)), 16));
	}

	/**
	 * Static variant without /shorten/ support; it returns null both when the prefix is missing
	 * and when decoding fails, rather than the input.
	 */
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
			// A decoded path is returned as is; a path outside the video collection returns null
			// here because filePath is still null.
			if (filePath != null || path == null || !path.startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.getPath())) {
				return filePath;
			}
			// With scoped storage the _data lookup is skipped and null is returned.
			if (com.evvera.android.bubbleupnp.AppUtils.isScopedStorageUsed()) {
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
		// filePath is still null at this point, so a failed cursor read also returns null after
		// logging the uri.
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

	/**
	 * Searches one cloud source: it must be registered, have its content flag bit set and
	 * implement NodeFactory, otherwise the result is empty.
	 */
	private List<DIDLObject> doCloudSearch(ContainerHandler handler, String query, com.evvera.android.bubbleupnp.AppUtils.DIDLObjectFilter filter) {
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
				// A single item whose id ends in "/error_message" is a placeholder from
				// genErrorMessageItem, such as a network error, and yields an empty result instead
				// of being shown as a hit.
				if (items.size() != 1 || !items.get(0).getId().endsWith("/error_message")) {
					// Filtering works on a copy because the CachingHandler hands every caller the
					// same cached list.
					List<DIDLObject> filtered = new ArrayList<>(items);
					// Iterating backwards lets items be removed without shifting indexes still to
					// be visited.
					for (int i = filtered.size() - 1; i >= 0; i--) {
						if (!filter.accept(filtered.get(i), query)) {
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

	/**
	 * Synchronized, so one multi-source cloud search runs at a time; the four roots get one thread
	 * each, and invokeAll cancels any task still running after 30 seconds, which is then only
	 * logged.
	 */
	private synchronized List<CloudSearchResult> doCloudSearch(String query, com.evvera.android.bubbleupnp.AppUtils.DIDLObjectFilter filter) throws InterruptedException {
		List<CloudSearchResult> results = new ArrayList<>();
		List<String> containerIds = Arrays.asList("gdrive://root", "skydrive://", "db://", "box://0");
		ExecutorService service = Executors.newFixedThreadPool(containerIds.size(),
				new com.google.android.gms.common.util.concurrent.NamedThreadFactory(String.format("CloudSearch-%s", query)));
		try {
			List<CloudSearchTask> tasks = new ArrayList<>();
			for (String containerId : containerIds) {
				tasks.add(new CloudSearchTask(containerId, query, filter));
			}
			// invokeAll returns futures in task order, so index i maps back to tasks.get(i) for
			// the container id.
			List<Future<List<DIDLObject>>> futures = service.invokeAll(tasks, 30L, TimeUnit.SECONDS);
			for (int i = 0; i < futures.size(); i++) {
				String containerId = tasks.get(i).getContainerId();
				Future<List<DIDLObject>> future = futures.get(i);
				if (future.isCancelled()) {
					log.warning(String.format("doCloudSearch: search result for %s cancelled", containerId));
				} else {
					try {
						// A task that completed by throwing is logged and left out of the results.
						results.add(new CloudSearchResult(containerId, future.get()));
					} catch (ExecutionException e) {
						log.warning(String.format("doCloudSearch: error getting search result for %s: %s", containerId, e));
					}
				}
			}
		} finally {
			// The pool is shut down even if invokeAll is interrupted, so its threads end once
			// their tasks finish.
			service.shutdown();
		}
		return results;
	}

	/**
	 * Returns an empty list unless the "qobuz" handler is registered, which happens when the root
	 * was listed with Qobuz enabled, and the client holds a token or can log in.
	 */
	private List<DIDLObject> doQobuzSearch(String query, QobuzSearchCall searchFunction) {
		List<DIDLObject> items = new ArrayList<>();
		QobuzClient client = BubbleUpnpApp.getInstance2().getQobuzClient();
		QobuzContentProvider handler = (QobuzContentProvider) getContainerHandler("qobuz");
		if (handler != null && (client.hasUserAuthToken() || client.canLogin())) {
			// A missing token triggers one login attempt; no streaming rights or any runtime error
			// during login ends the search with an empty list.
			if (!client.hasUserAuthToken()) {
				try {
					client.login();
				} catch (QobuzClient.QobuzNoStreamingRights | RuntimeException e) {
					return items;
				}
			}
			// Checked again because a login can complete without producing a token.
			if (client.hasUserAuthToken()) {
				try {
					// Search failures are logged and leave the empty list in place.
					items = searchFunction.search3(handler, query);
				} catch (Exception e) {
					log.warning(String.format("qobuz search: failed: %s", e));
				}
			}
		}
		return items;
	}

	/**
	 * Same flow as the Qobuz search with a session instead of a token: the "tidal" handler must be
	 * registered, and a RetrofitError during login gives an empty list.
	 */
	private List<DIDLObject> doTidalSearch(String query, TidalSearchCall searchFunction) {
		List<DIDLObject> items = new ArrayList<>();
		TidalClient client = BubbleUpnpApp.getInstance2().getTidalClient();
		TidalRootContainer handler = (TidalRootContainer) getContainerHandler("tidal");
		if (handler != null && (client.hasSession() || client.canLogin())) {
			if (!client.hasSession()) {
				try {
					client.login();
				} catch (RetrofitError e) {
					return items;
				}
			}
			if (client.hasSession()) {
				try {
					items = searchFunction.search2(handler, query);
				} catch (Exception e) {
					log.warning(String.format("TIDAL search: failed: %s", e));
				}
			}
		}
		return items;
	}

    /**
     * A titled group of search results; addTo writes a separator titled with the section name
     * followed by the items, or nothing when the section is empty.
     */
    static class ResultSection {
        final String title;
        final List<DIDLObject> items;

        public ResultSection(String title, List<DIDLObject> items) {
            this.title = title;
            this.items = items;
        }

        protected void addTo(List<DIDLObject> dst) {
            if (isEmpty2()) {
                return;
            }
            // The separator is parented to "0", giving ids such as "separator/0/local".
            dst.add(new SeparatorContainer("0", title));
            dst.addAll(items);
        }

        public boolean isEmpty2() {
            return items.isEmpty();
        }
    }

    /**
     * Builds "/b64/<code>" followed by ".<ext>" of the file name when it has one:
     * "/sdcard/Music/a.flac" gives "/b64/<code>.flac"; decodeFilenameURLPath removes the plain
     * extension before decoding, and the bytes come from the platform charset.
     */
    public static String encodeFilenameURLPath(String filename) throws IOException {
        String extension = CommonUtils.extensionOf(CommonUtils.fileNameOf(filename));
        String encoded = ByteCodec.encode(filename.getBytes(), 18);
        return extension != null ? String.format("%s%s.%s", "/b64/", encoded, extension) : String.format("%s%s", "/b64/", encoded);
    }

    /**
     * Turns a full child list into one page of DIDL: it pages by offset and count, registers each
     * returned object for METADATA browses, adapts properties and resources to the client and
     * serialises the page; the total is the unpaged size.
     */
    private BrowseResult filterBrowseResult(String browsedId, List<DIDLObject> objects, long offset, long count) throws Exception {
        DIDLContent didl = new DIDLContent();

        if (BubbleUpnpApp.getInstance2().isLegacyAndroid()) {
            // keep only audio items (and tidal items)
            try {
                // On legacy Android only containers, audio items and ids starting with "tidal" are
                // kept, removed in place; an unmodifiable list throws
                // UnsupportedOperationException and is then left unfiltered.
                for (int i = objects.size() - 1; i >= 0; i--) {
                    DIDLObject object = objects.get(i);
                    if (object instanceof Item && !(object instanceof AudioItem) && !(object.getId().startsWith("tidal"))) {
                        objects.remove(i);
                    }
                }
            } catch (UnsupportedOperationException e) {
            }
        }

        long total = objects.size();
        // A count of 0 means everything from offset on: total 50, offset 40, count 20 gives maxEnd
        // 50 and 10 objects, and an offset past the total returns none.
        long maxEnd = count != 0 ? Math.min(total, offset + count) : total;
        boolean rewriteHttpURL = org.jupnp.protocol.sync.ReceivingActionContext.isRemoteRequest();
        boolean addUpnpResThumbnails = org.jupnp.protocol.sync.ReceivingActionContext.isPS3Request();
        boolean addUpnpavCaptions = org.jupnp.protocol.sync.ReceivingActionContext.isPS4Request();

        for (long i = offset; i < maxEnd; i++) {
            // Checked per object so a cancelled request stops partway through the page.
            org.jupnp.protocol.sync.ReceivingActionContext.throwIfRequestCancelled();

            DIDLObject object = objects.get((int) i);
            didl.addObject(object);
            // Each returned object is remembered by id for later METADATA browses and for the
            // numbering check below.
            _didlObjects.put(object.getId(), object);

            // For PS3 requests only the first album art tagged PNG_TN or JPEG_TN is kept; objects
            // with no such tag keep all of theirs.
            if (addUpnpResThumbnails) {
                DIDLObject.Property[] p = object.getProperties(DIDLObject.Property.UPNP.ALBUM_ART_URI.class);
                for (DIDLObject.Property a : p) {
                    DIDLObject.Property prop = a.getAttribute("profileID");
                    if (prop == null) {
                        continue;
                    }
                    String value = ((DIDLAttribute) prop.getValue()).getValue();
                    if (DLNAProfiles.PNG_TN.getCode().equals(value) ||
                            DLNAProfiles.JPEG_TN.getCode().equals(value)) {
                        object.replaceProperties(DIDLObject.Property.UPNP.ALBUM_ART_URI.class, new DIDLObject.Property[]{a});
                        break;
                    }
                }
            } else if (rewriteHttpURL) {
                // Other remote clients get caption and album art URIs rewritten by rewriteUrl for
                // the local address the request arrived on; PS3 requests skip this because of the
                // else.
                List<DIDLObject.Property<URI>> properties = new ArrayList<DIDLObject.Property<URI>>();
                properties.addAll(Arrays.asList(object.getProperties(DIDLObject.Property.SEC.CAPTIONINFO.class)));
                properties.addAll(Arrays.asList(object.getProperties(DIDLObject.Property.SEC.CAPTIONINFOEX.class)));
                properties.addAll(Arrays.asList(object.getProperties(DIDLObject.Property.UPNP.ALBUM_ART_URI.class)));

                for (DIDLObject.Property<URI> prop : properties) {
                    URI uri = prop.getValue();
                    if (uri == null) {
                        continue;
                    }
                    prop.setValue(URI.create(getMediaServer().rewriteUrl(org.jupnp.protocol.sync.ReceivingActionContext.getRequestMessage().getLocalHostAddress(), uri.toString())));
                }
            }
            // a renderer asking for the caption info along with the video finds its subtitle by the video's path
            URI caption = object instanceof VideoItem ? object.getFirstPropertyValue(DIDLObject.Property.SEC.CAPTIONINFOEX.class) : null;
            // The subtitle is registered under the path of the video's first resource URL;
            // handleGetCaptionInfoSecHeader later finds it through getSubtitleProxyUrl when that
            // path is requested.
            if (caption != null)
                getMediaServer().addSubtitleProxy(URI.create(object.getFirstResource().getValue()).getPath(), caption.toString());

            // Remote audio items get WAV and L16 transcode resources; remote video and image items
            // get an extra JPEG_TN thumbnail resource instead.
            if (object instanceof AudioItem && org.jupnp.protocol.sync.ReceivingActionContext.isRemoteRequest()) {
                addAudioTranscodeResources((AudioItem) object);
            } else if (rewriteHttpURL && (object instanceof VideoItem || object instanceof ImageItem)) {
                // Only reached when the audio branch did not apply, so remote audio items never
                // get this thumbnail resource.
                addAlbumArtResource(object);
            }
        }

        // This first XML is built from the cached objects; when nothing needs editing it is
        // returned as is.
        String xml = new DIDLParser().generate(didl, true);
        boolean modified = false;

        if (rewriteHttpURL || addUpnpavCaptions) {
            // Reparsing produces fresh objects, so the title edits below reach the response
            // without altering the objects stored in _didlObjects.
            didl = new DIDLParser().parse(xml);
            for (Container dc : didl.getContainers()) {
                String title = dc.getTitle();
                // append first album artist to album title
                if (dc instanceof MusicAlbum) {
                    MusicAlbum ma = (MusicAlbum) dc;
                    Person firstArtist = ma.getFirstArtist();
                    if (firstArtist != null && StringUtils.isNotEmpty(firstArtist.getName())) {
                        // Album "Album X" with first artist "Artist Y" is shown as "Album X -
                        // Artist Y".
                        dc.setTitle(String.format("%s - %s", title, firstArtist.getName()));
                        modified = true;
                    }
                }
            }

            // children of albums and playlists get numbered titles to keep their order
            boolean shouldAlphaOrder = false;
            // The browsed container must already be in _didlObjects, which holds only objects
            // listed or seeded earlier.
            if (browsedId != null && !objects.isEmpty()) {
                DIDLObject object = _didlObjects.get(browsedId);
                if (object instanceof Album || object instanceof PlaylistContainer ||
                        (object != null && object.getClazz() == PlaylistContainer.CLASS)) {
                    shouldAlphaOrder = true;
                }
            }

            // Numbering is applied only when the list is not already in title order, because a
            // client that sorts by title would otherwise scramble the album or playlist order.
            if (shouldAlphaOrder && !com.google.common.collect.Ordering.from(DIDLOBJECT_TITLE_COLLATOR).isOrdered(objects)) {
                // numerically order items starting from offset to preserve client page browsing
                int j = (int) offset + 1;
                // Width is the bit length of the total: for 5 objects it is 3, so numbers read 001
                // to 101; zero-padded binary keeps lexical order equal to numeric order, and
                // starting at offset + 1 keeps numbering continuous, so a page at offset 3 starts
                // at 100.
                int maxNums = 32 - Integer.numberOfLeadingZeros((int) total);

                // Containers are numbered first, then items, continuing the same counter.
                for (Container container : didl.getContainers()) {
                    container.setTitle(makeAlphaSortedStringFromNum(j, maxNums, container.getTitle()));
                    j++;
                }

                for (Item item : didl.getItems()) {
                    item.setTitle(makeAlphaSortedStringFromNum(j, maxNums, item.getTitle()));
                    j++;
                }
                modified = true;
            }

            if (modified) {
                // The XML is regenerated only when a title changed; otherwise the first
                // serialisation is used.
                xml = new DIDLParser().generate(didl);
            }
        }

        // The count is the number of objects on this page and the total is the full list size
        // after any legacy filtering.
        return new BrowseResult(xml, didl.getCount(), objects.size());
    }

    /**
     * Drops search results of media types that remote browsing is disabled for: music objects,
     * video items and image items or photo albums; class comparisons catch plain Container objects
     * carrying a genre, artist, playlist or photo album class.
     */
    private List<DIDLObject> filterSearchResultsRemote(List<DIDLObject> objects) {
        List<DIDLObject> filteredObjects = new ArrayList<DIDLObject>();
        boolean remoteMusicEnabled = MediaServerRemoteBrowsingPrefsActivity.isRemoteMusicEnabled(BubbleUpnpApp.getInstance2());
        boolean remoteVideoEnabled = MediaServerRemoteBrowsingPrefsActivity.isRemoteVideoEnabled(BubbleUpnpApp.getInstance2());
        boolean remoteImageEnabled = MediaServerRemoteBrowsingPrefsActivity.isRemoteImageEnabled(BubbleUpnpApp.getInstance2());

        for (DIDLObject object : objects) {
            if (!remoteMusicEnabled) {
                if (object instanceof AudioItem || object instanceof MusicArtist || object instanceof MusicAlbum || object instanceof MusicGenre ||
                        object.getClazz() == MusicGenre.CLASS || object.getClazz() == MusicArtist.CLASS || object.getClazz() == PlaylistContainer.CLASS) {
                    continue;
                }
            }
            if (!remoteVideoEnabled) {
                if (object instanceof VideoItem) {
                    continue;
                }
            }

            if (!remoteImageEnabled) {
                if (object instanceof ImageItem || object instanceof PhotoAlbum || object.getClazz() == PhotoAlbum.CLASS) {
                    continue;
                }
            }
            filteredObjects.add(object);
        }

        return filteredObjects;
    }

    private static DocumentFile findSubtitleFile(DocumentFile f, List<DocumentFile> subtitleFiles) {
        // Returns the first subtitle file whose base name equals the video's, so "movie.mkv" is
        // paired with "movie.srt".
        String baseName = CommonUtils.baseName(f.getName());

        for (DocumentFile subtitleFile : subtitleFiles) {
            if (baseName.equals(CommonUtils.baseName(subtitleFile.getName()))) {
                return subtitleFile;
            }
        }

        return null;
    }

    private ContainerHandler getContainerHandler(String id) {
        // ConcurrentHashMap.get throws on a null key, so null ids are answered with null here
        // instead.
        if (id == null) {
            return null;
        }
        return _containerHandlers.get(id);
    }

    private String getContentUriMimeType(Uri uri) {
        // Reads the provider's MIME_TYPE column; a cursor that fails checkCursor gives null, and a
        // valid one is closed after reading.
        Cursor cursor = _contentResolver.query(uri, new String[]{MediaStore.MediaColumns.MIME_TYPE}, null, null, null);

        try {
            AppUtils.checkCursor(cursor);
        } catch (Exception e) {
            return null;
        }

        try {
            return cursor.getString(0);
        } finally {
            cursor.close();
        }
    }

    private String getCursorFormattedDuration(Cursor cursor, int colIndex) {
        String duration = null;

        try {
            // The duration column is read in milliseconds and formatted by
            // MediaItemMetadata.formatDuration; any failure leaves null, so the resource carries
            // no duration.
            duration = MediaItemMetadata.formatDuration(cursor.getLong(colIndex));
        } catch (Exception ignored) {
            log.warning("could not get duration of item");
        }
        return duration;
    }

    private String getCursorMimeType(String path, Cursor cursor) {
        // Column 3 holds MIME_TYPE in every projection that calls this.
        return getCursorMimeType(path, cursor, 3);
    }

    private String getCursorMimeType(String path, Cursor cursor, int index) {
        // Null is returned when the column is empty; callers then fall back to the file extension
        // or skip the row.
        String mimeType = cursor.getString(index);

        if (mimeType == null) {
            log.warning("getCursorMimeType: missing mime-type for cursor item");
        } else if ("audio/mp3".equals(mimeType.toLowerCase(Locale.US))) {
            mimeType = "audio/mpeg";
        } else if (isHuaweiNougatOrLater && "audio/quicktime".equals(mimeType)) {
            // Huawei media store reports audio/quicktime: treat it as FLAC
            mimeType = "audio/x-flac";
            // Only applies when isHuaweiNougatOrLater was true at class load.
            log.warning("getCursorMimeType: workaround wrong mime-type audio/quicktime => " + mimeType);
        } else if (path != null && "audio/mpeg".equals(mimeType) && !"mp3".equals(CommonUtils.extensionOf(path))) {
            // media store may report audio/mpeg for files that are not mp3: use the mime-type of the file extension
            String originalMimeType = mimeType;
            // A file named "song.m4a" reported as audio/mpeg gets the mime MimeTypeUtils derives
            // from its extension; paths ending in .mp3 keep audio/mpeg.
            mimeType = MimeTypeUtils.getMimeType(path);
            log.warning(String.format("getCursorMimeType: fixed wrong mime-type from Media Store: %s => %s", originalMimeType, mimeType));
        }

        return mimeType;
    }

    private Long getCursorSize(Cursor cursor) {
        // Column 2 holds SIZE in the projections used here; zero or negative sizes become null so
        // no size attribute is written.
        long size = cursor.getLong(2);
        if (size <= 0) {
            return null;
        }
        return size;
    }

    private String getCursorTitle(Cursor cursor) {
        // Column 1 holds TITLE in every projection used here.
        return cursor.getString(1);
    }

    private String getParentId(String id) {
        // Used by browse to find the parent id for rebuilding a container whose handler is not yet
        // registered.
        return CommonUtils.parentPath(id);
    }

    private void handleGetCaptionInfoSecHeader(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response, File file, String mimeType) {

        // Only video responses can carry caption headers.
        if (!mimeType.startsWith("video")) {
            return;
        }

        // The caption URL is added only when the client sends getcaptioninfo.sec or
        // getcaptioninfoex.sec with the value "1".
        String getCaptionInfo = request.getHeader("getcaptioninfo.sec");
        String getCaptionInfoEx = request.getHeader("getcaptioninfoex.sec");

        if (!"1".equals(getCaptionInfo) && !"1".equals(getCaptionInfoEx)) {
            log.info("getCaptionInfo or getCaptionInfoEx not found");
            return;
        }

        // The subtitle URL is built for the address the request reached, so a request without a
        // local address gets no header.
        if (request.getLocalAddr() == null) {
            log.info("no local addr found");
            return;
        }

        String subtitleUrl = null;
        // A file-backed video looks for a subtitle beside the file; a content uri stream (file
        // null) uses the URL that filterBrowseResult registered for the request path.
        if (file != null) {
            File subtitleFile = com.evvera.android.bubbleupnp.AppUtils.resolveMediaFile(file);
            if (subtitleFile == null) {
                log.warning(String.format("no subtitle found matching: %s", file.getPath()));
                return;
            }

            log.info(String.format("found subtitle file matching file: %s => %s", file.getPath(), subtitleFile.getPath()));
            try {
                // The encoded subtitle path is replaced by a short "/shorten/<hash>.srt" id
                // through shortenPath before becoming a URL.
                subtitleUrl = _mediaServer.buildUrl(request.getLocalAddr(), shortenPath(encodeFilenameURLPath(subtitleFile.getPath())));
            } catch (IOException e) {
                log.warning("failed to get stream url: " + e);
                return;
            }
        } else {
            String uriString = request.getContextPath() + request.getServletPath();
            subtitleUrl = _mediaServer.getSubtitleProxyUrl(uriString);
            if (subtitleUrl == null) {
                log.warning(String.format("no subtitle found matching: %s", uriString));
                return;
            }
            log.info(String.format("found subtitle url matching: %s => %s", uriString, subtitleUrl));
        }

        // When UPnP AV subtitles are disabled in now-playing preferences, the header is withheld
        // if a UPnPAVRenderer at the requesting address had a URI set within the last 20000 ms;
        // other requesters still get it.
        if (!NowPlayingPrefsActivity.isUpnpavSubtitlesEnabled()) {
            for (AbstractRenderer r : _mediaServer.getUpnpService().getRenderersForAddress(request.getRemoteAddr())) {
                if (!(r instanceof UPnPAVRenderer)) {
                    continue;
                }
                UPnPAVRenderer upnpAVRenderer = (UPnPAVRenderer) r;

                long ms = SystemClock.elapsedRealtime() - upnpAVRenderer.getLastSetUriTime();
                if (ms < 20000) {
                    log.info("CaptionInfo.sec: not set, disabled by conf");
                    return;
                }
            }
        }

        // Both header variants carry the same URL.
        response.setHeader("CaptionInfo.sec", subtitleUrl);
        response.setHeader("CaptionInfoEx.sec", subtitleUrl);
        log.info(String.format("CaptionInfo.sec: %s", subtitleUrl));
    }

    private List<DIDLObject> handleXboxSearch(String id, SortCriterion[] sortCriteria) throws Exception {
        // Requests recognised by isXbox360Request browse the container named in ContainerID
        // instead of parsing criteria; an unregistered id gives null, and search then defers to
        // the superclass.
        ContainerHandler containerHandler = getContainerHandler(id);

        if (containerHandler == null) {
            return null;
        }

        return containerHandler.browse2(sortCriteria);
    }

    private boolean isExcludedRemoteFile(File file) {
        // Only remote requests are filtered; the app's own and same-device requests see
        // everything.
        if (!org.jupnp.protocol.sync.ReceivingActionContext.isRemoteRequest()) {
            return false;
        }

        for (File subDirectory : _excludedRemoteDirs) {
            // Excluded directories that no longer exist are skipped.
            if (!subDirectory.exists() || !subDirectory.isDirectory()) {
                continue;
            }

            try {
                if (org.apache.commons.io.FileUtils.directoryContains(subDirectory, file)) {
                    return true;
                }
            } catch (IOException e) {
                log.warning("directoryContains failed: " + e);
                // If containment cannot be determined, the file is treated as excluded.
                return true;
            }
        }
        return false;
    }

    private boolean isValidFilename(String filename) {
        // Rejects null or empty paths, paths to missing files and files hidden from remote
        // clients, logging the first two cases; cursor loops call it per row so stale MediaStore
        // entries are not listed.
        if (filename == null || filename.length() == 0) {
            log.warning("discarding bogus file (no filename or empty filename): " + filename);
            return false;
        }

        File file = new File(filename);
        if (!file.exists()) {
            log.warning("discarding bogus file (file does not exist): " + filename);
            return false;
        }

        return !isExcludedRemoteFile(file);
    }


    static String makeAlphaSortedStringFromNum(int num, int maxNums, String title) {
        // num 5 with maxNums 4 gives "0101 - title", since Integer.toBinaryString(5) is "101" and
        // it is left-padded to 4 digits.
        return String.format("%s - %s", StringUtils.leftPad(Integer.toBinaryString(num), maxNums, '0'), title);
    }

    private org.eclipse.jetty.util.resource.Resource makeBitmapResource(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response, String name, Bitmap bitmap) throws Exception {
        if (bitmap == null) {
            throw new Exception("null bitmap");
        }
        try {
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            // PNG is lossless and ignores the quality argument; a failed compression becomes an
            // exception.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, bao)) {
                throw new Exception("could not compress resized bitmap");
            }

            byte[] thumbnailData = bao.toByteArray();
            DLNAProfiles profile = DLNAProfiles.PNG_TN;
            JettyUtils.handleGetContentFeaturesHeader(request, response, profile.getContentFormat());
            return new InputStreamResource(name, new ByteArrayInputStream(thumbnailData), thumbnailData.length, profile.getContentFormat());
        } finally {
            // The bitmap is recycled whether or not compression succeeded, so the caller must not
            // use it afterwards.
            bitmap.recycle();
        }
    }

    private Res makeContentUriRes(Uri uri, String mimeType, Long size) throws Exception {
        // Throws if the mime type has no DLNA protocol info; size may be null when unknown.
        DLNAProtocolInfo dlnaProtocolInfo = DlnaProtocols.getProtocolInfo(mimeType);
        String extension = MimeTypeUtils.getExtension(mimeType);
        // The uri string with the mime's extension appended is encoded, so getResource can take
        // the mime from the decoded string's extension.
        String url = makeStreamUrl(encodeFilenameURLPath(String.format("%s.%s", uri.toString(), extension)));

        return new Res(dlnaProtocolInfo, size, null, null, url);
    }

    private Item makePicasaDIDLItem(Uri uri, String mimeType) throws Exception {
        // Reads display name and size from the provider; the cursor is closed in the finally
        // block.
        Cursor cursor = _contentResolver.query(uri, new String[]{MediaColumns.DISPLAY_NAME, MediaColumns.SIZE},
                null, null, "datetaken ASC");
        AppUtils.checkCursor(cursor);
        try {
            String displayName = cursor.getString(0);
            long cursor_size = cursor.getLong(1);

            String picasaRelativePath = uri.getPath();
            String[] parts = picasaRelativePath.split("/");
            // A path such as "/" splits into an empty array and is rejected.
            if (parts.length == 0) {
                throw new Exception("Invalid Picasa URI: " + uri);
            }

            String imageName = parts[parts.length - 1];
            // The item id becomes "Picasa/<last path segment>" with parent "Picasa", while the
            // stream URL keeps the provider path that getResource recognises by the Picasa prefix.
            String filename = "Picasa/" + imageName;

            String res_url = makeStreamUrl(picasaRelativePath);
            DLNAProtocolInfo dlnaProtocolInfo = DlnaProtocols.getProtocolInfo(mimeType);

            Photo item = new Photo(filename, "Picasa", displayName, null, "Picasa",
                    new Res(dlnaProtocolInfo, cursor_size, null, null, res_url));
            // The thumbnail URL prepends /picasathumbgen to the same provider path, which
            // getResource decodes and scales to 160 px.
            MediaItemMetadata.addAlbumArtUri(item, makeStreamUrl("/picasathumbgen" + picasaRelativePath), DLNAProfiles.PNG_TN);
            return item;
        } finally {
            cursor.close();
        }
    }

    private String makeStreamUrl(Uri uri, long id, String filename) {
        String extension = filename != null ? CommonUtils.extensionOf(filename) : null;
        return makeStreamUrl(uri.getPath() + "/" + id + (extension == null ? "" : "." + extension));
    }

    /**
     * Remote clients get one flat title-sorted list of local and cloud hits without streaming
     * results; other requests get sections headed by separators: Local first, then streaming and
     * cloud sections ordered by ascending hit count, empty ones left out.
     */
    private List<DIDLObject> presentSearchResults(List<DIDLObject> localObjects, List<DIDLObject> tidalObjects, List<DIDLObject> qobuzObjects, List<CloudSearchResult> cloudSearchResults) {
        List<DIDLObject> objects = new ArrayList<DIDLObject>();

        if (org.jupnp.protocol.sync.ReceivingActionContext.isRemoteRequest()) {
            objects.addAll(localObjects);
            if (cloudSearchResults != null) {
                for (CloudSearchResult cloudSearchResult : cloudSearchResults) {
                    objects.addAll(cloudSearchResult.items);
                }
            }

            // The flat list mixes sources, so it is re-sorted by title as a whole.
            Collections.sort(objects, DIDLOBJECT_TITLE_COLLATOR);

        } else {
            // Sorts the caller's local list in place before wrapping it in its section.
            Collections.sort(localObjects, DIDLOBJECT_TITLE_COLLATOR);
            ResultSection localSection = new ResultSection(_context.getString(R.string.local), localObjects);
            ResultSection qobuzSection = new ResultSection(_context.getString(R.string.qobuz), qobuzObjects);
            ResultSection tidalSection = new ResultSection(_context.getString(R.string.tidal), tidalObjects);

            List<ResultSection> subsections = new ArrayList<>(Arrays.asList(qobuzSection, tidalSection));

            if (cloudSearchResults != null) {
                for (CloudSearchResult cloudSearchResult : cloudSearchResults) {
                    ContainerHandler containerHandler = getContainerHandler(cloudSearchResult.handlerId);
                    if (containerHandler != null && containerHandler.getChildCount() > 0) {
                        subsections.add(new ResultSection(BubbleUpnpApp.getInstance2().getString(
                                cloudNameResIdsFromContentFlag.get(containerHandler.getChildCount())), cloudSearchResult.items));
                    }
                }
            }

            // Collections.sort is stable, so sections with equal counts keep their insertion
            // order: Qobuz, TIDAL, then cloud sources in task order.
            Collections.sort(subsections, new Comparator<ResultSection>() {
                @Override
                public int compare(ResultSection o1, ResultSection o2) {
                    return Integer.compare(o1.items.size(), o2.items.size());
                }
            });

            // Local is inserted after sorting so it always comes first whatever its size.
            subsections.add(0, localSection);

            for (ResultSection section : subsections) {
                section.addTo(objects);
            }
        }

        return objects;
    }

    Container addContainer(List<DIDLObject> objects, String name, String upnpClass, ContainerHandler containerHandler) {
        return addContainer(objects, name, upnpClass, containerHandler, false);
    }

	Container addContainer(List<DIDLObject> parentContainer, String thisContainerID, String name,
			ContainerHandler handler, boolean noWarningIfEmpty) {
		// Parent "0" and name "Music" give the id "0/music"; Locale.US lowercasing avoids
		// locale-specific rules such as the Turkish dotless i.
		String id = thisContainerID + '/' + name.toLowerCase(Locale.US);
		Container container = new Container(id, thisContainerID, name, null, CONTAINER_CLASS, null);

		// The handler takes the new id so its children are parented correctly.
		handler.setId(container.getId());

		if (noWarningIfEmpty) {
			try {
				// With noWarningIfEmpty the handler is browsed once in advance, and an empty or
				// failing result means the container is not added at all and null is returned.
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
		// The container is appended in call order; its handler is registered under the container's
		// id.
		parentContainer.add(container);
		addContainer(container, handler);
	}

	protected void addContainer(Container container, ContainerHandler handler) {
		// A container added with a null handler is listed but not registered, so browsing it fails
		// unless browse can rebuild it from its id.
		if (handler == null) {
			return;
		}

		// For remote requests, music and video handlers are wrapped in CachingHandler so paging
		// through the same list within 60 s does not re-query; a repeated listing replaces the
		// entry and starts a fresh cache.
		if (org.jupnp.protocol.sync.ReceivingActionContext.isRemoteRequest()) {
			if (!(handler instanceof CachingHandler) && (MediaServerUtils.isMusicContainer(container) || MediaServerUtils.isVideoContainer(container))) {
				handler = new CachingHandler(handler);
			}
		}
		_containerHandlers.put(container.getId(), handler);
	}

	/**
	 * Adds two album art URIs for a cover file: the file itself with a large profile and a
	 * generated /thumbgen variant with the matching thumbnail profile; only PNG and JPEG covers
	 * qualify, others add nothing.
	 */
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
		// The thumbnail path is "/thumbgen" followed by the encoded file path, which getResource
		// decodes and scales to 160 px.
		String thmURL = makeStreamUrl("/thumbgen" + encodedFlePathName);
		MediaItemMetadata.addAlbumArtUri(didlObject, muURL, largeProfile);
		MediaItemMetadata.addAlbumArtUri(didlObject, thmURL, thumbProfile);
	}

	void addMSFolderPathMetadata(DIDLObject object, String path) {

		// Adds a WMPNSS folderPath desc with the item's folder relative to external storage, using
		// backslashes; with no storage root nothing is added.
		if (_externalStorageRoot == null) {
			return;
		}
		
		// Root "/storage/emulated/0" and path "/storage/emulated/0/Music/Rock/a.mp3" give
		// "Music/Rock/a.mp3", then the parent "Music/Rock", then "Music\Rock".
		if (path.startsWith(_externalStorageRoot)) {
			path = path.substring(_externalStorageRoot.length());
		}
		
		if (path.startsWith("/")) {
			path = path.substring(1);
		}

		path = CommonUtils.parentPath(path);
		
		// When parentPath returns null, no folder metadata is added.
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


	/**
	 * Builds the music menu: Albums always; various-artists albums, artists, composers, genres,
	 * playlists and all tracks only for requests that are not same-device; each entry is marked as
	 * needing storage permission.
	 */
	protected void addMusicContainers(List<DIDLObject> parentContainer, String thisContainerID) {
		Container cont;
		String name;
		String id;

		// The albums, artists, genres and playlists entries use MediaStore uri paths as ids, which
		// browse's prefix fallback relies on to rebuild their handlers.
		name = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI.getPath();
		String name_albums = BubbleUpnpApp.getInstance2().getString(R.string.albums);
		cont = new Container(name, thisContainerID, name_albums, null, CONTAINER_CLASS, null);
		addRequiresReadExternaStoragePermissionMetadata(cont);
		addContainer(parentContainer, cont, new AlbumsHandler(cont.getId()));

		// Same-device requests see only the Albums entry.
		if (org.jupnp.protocol.sync.ReceivingActionContext.isSameDeviceRequest()) {
			return;
		}

		// The various-artists entry appends "/va" to the albums path and switches AlbumsHandler
		// into various-artists mode.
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

		// Composers and all tracks use ids relative to the parent container instead of MediaStore
		// paths.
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
		// Tags are read once from the first track's resource URL and copied to every track in the
		// list, so the list must not be empty.
		MusicTrack mu1 = list.get(0);
		MetadataExtractor mmr = com.evvera.android.bubbleupnp.AppUtils.createDefaultServerHandler();

		try {
			String uri = mu1.getFirstResource().getValue();

			try {
				// An unusable data source leaves every track unchanged.
				mmr.setDataSource(uri, new HashMap<>());
			} catch (Exception e) {
				log.warning(String.format("cannot set data source '%s': %s", uri, e));
				return;
			}

			// Metadata key 13 is read for the author first and key 2 used when it is null; empty
			// values are not applied.
			String albumTitle = mmr.extractMetadata(1);
			String author = mmr.extractMetadata(13);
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
					MediaItemMetadata.addDate(mu, dateStr);
				}

				// Track numbers are parsed from each track's own title, not from the shared tags.
				Integer trackNumber = DIDLUtils.parseTrackNumber(mu.getTitle());
				if (trackNumber != null) {
					mu.setOriginalTrackNumber(trackNumber);
				}

				if (artUri != null) {
					MediaItemMetadata.addAlbumArtUri(mu, artUri, null);
				}
			}
		} finally {
			// The extractor is released whether or not reading succeeded.
			mmr.release();
		}
	}

	protected void addObjectAlbumArtProperty(DIDLObject object, Uri con, long albumArt) {
		// The URL is built from the uri path and id with the extension of ".jpg"; getResource
		// serves album paths from album art and thumbnail paths from the thumbnails tables.
		MediaItemMetadata.addAlbumArtUri(object, makeStreamUrl(con, albumArt, ".jpg"), DLNAProfiles.JPEG_TN);
	}

	public void addObjectAlbumArtProperty(DIDLObject object, String drawableName, DLNAProfiles profile) {
		try {
			String formatStr = "%s/%s";
			// Produces "/drawable/<name>", which getResource resolves by resource name in the app
			// package; any failure is ignored, leaving the object without art.
			String thmURL = makeStreamUrl(String.format(formatStr, "/drawable", drawableName));

			MediaItemMetadata.addAlbumArtUri(object, thmURL, profile);
		} catch (Exception e) {
		}
	}

	protected void addObjectAlbumArtPropertyWarningIcon(DIDLObject object) {
		// Points the object's art at the alert drawable served for /unavailable.
		String streamUrl = makeStreamUrl("/unavailable");
		MediaItemMetadata.addAlbumArtUri(object, streamUrl, DLNAProfiles.PNG_TN);
	}

	/**
	 * Adds a desc block in the BubbleUPnP namespace, id ReplayGainMetadata.ID, holding track_gain
	 * and track_peak elements; -6.5 is written as "-6.5", and the children are created without a
	 * namespace.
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

	/**
	 * Adds a desc block holding one "master" element whose text is "true" or "false" from the
	 * streaming quality flag; failures are only logged.
	 */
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
		// When no subtitle file is given, resolveMediaFile looks for one matching the video;
		// finding none adds nothing.
		if (subtitleFile == null) {
			subtitleFile = com.evvera.android.bubbleupnp.AppUtils.resolveMediaFile(videoFile);

			if (subtitleFile == null) {
				return;
			}
		}

		String subURL;

		try {
			// The subtitle file path is encoded into a /b64/ URL on this server.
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
			// The inherited listing is one container per MediaStore artist.
			List<DIDLObject> rootContainer = super.browse2(sort);

			String name = BubbleUpnpApp.getInstance2().getString(R.string.all_allbums);
			Container allTracksContainer = new Container(containerId + "/AllAlbums", containerId,
					String.format("[%s]", name), null, CONTAINER_CLASS, null);

			addContainer(rootContainer, allTracksContainer,
					new AlbumsHandler(allTracksContainer.getId()) {
						@Override
						public List<DIDLObject> browse2(SortCriterion[] sort)
								throws Exception {
							List<DIDLObject> rootContainer = super.browse2(sort);
							Collections.sort(rootContainer,  ContentDirectoryServiceImpl.DIDLOBJECT_CREATOR_COLLATOR);
							return rootContainer;
						}
					});
			// Inserted at index 0 after the listing, so the [All albums] entry always comes first.
			rootContainer.add(0, allTracksContainer);

			return rootContainer;
		}
	}

    /**
     * Lists tracks of a MediaStore audio uri, optionally narrowed by a selection, through
     * AudioCursorHandler's row filters.
     */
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
            // The selection is passed straight to the provider; callers build it with
            // sqlEscapeString around user text.
            return _contentResolver.query(uri, mediaItemProjection, selection, null, MediaStore.Audio.Media.TITLE + " ASC");
        }
    }

    //---------------------------------------------------------------------

    protected class PlaylistHandler extends AbstractMediaQueryBrowser {

        /**
         * Lists MediaStore playlists by their "name" column; the two-argument form narrows the
         * uri, as browse does when rebuilding a playlist container from its id.
         */
        PlaylistHandler(String id) {
            super(id, PlaylistContainer.CLASS, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "name", null);
        }

        PlaylistHandler(String id, Uri uri) {
            super(id, PlaylistContainer.CLASS, uri, "name", null);
        }

        @Override
        protected ContainerHandler createChildBrowser(Container parentItem, long id) {

            // Members of playlist id on the "external" volume.
            Uri membersUri = MediaStore.Audio.Playlists.Members.getContentUri("external", id);

            // Tracks get ids "<playlist id>/<audio id>", since the playlist projection puts
            // AUDIO_ID at index 0 rather than the member row id.
            return new AudioContainerHandler(parentItem.getId(), membersUri) {

                // playlist members are listed in their playlist order
                @Override
                protected Cursor queryCursor() {
                    return _contentResolver.query(uri, playlistMediaItemProjection, selection, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER + " ASC");
                }
            };
        }
    }

    protected class AllTracksSearch extends SearchQuery {
        public AllTracksSearch(String regex) throws PatternSyntaxException {
            // Matches only criteria equal to its string and returns every MediaStore audio track,
            // ignoring container and text.
            super(regex);
        }

        @Override
        public String extractGroup(String objectId) {
            if(objectId.equals(regex))
                return "";
            return null;
        }

        @Override
        public List<DIDLObject> browseItems(String objectId, String filter, SortCriterion[] orderby) throws Exception {
            return new AudioContainerHandler("0", MediaStore.Audio.Media.EXTERNAL_CONTENT_URI).browse2(orderby);
        }
    }

    protected class PlaylistSearch extends SearchQuery {
        public PlaylistSearch() throws PatternSyntaxException {
            // Matched by prefix, so any conditions after the class clause are ignored; the results
            // merge MediaStore playlists with the app's saved playlists.
            super("upnp:class derivedfrom \"object.container.playlistContainer\"");
        }

        @Override
        public String extractGroup(String objectId) {
            if(objectId.startsWith(regex))
                return "";
            return null;
        }

        @Override
        public List<DIDLObject> browseItems(String objectId, String filter, SortCriterion[] orderby) throws Exception {
            // The MultiContainer is built fresh per search and identified by the class name.
            MultiContainer mc = new MultiContainer(PlaylistSearch.class.getName());

            mc.addContainer2(new PlaylistHandler(null));
            mc.addContainer2(new PlaylistsHandler(null));
            return mc.browse2(orderby);
        }
    }

    protected class ImageContainerSearch extends SearchQuery {

        public ImageContainerSearch(String regex) throws PatternSyntaxException {
            super(regex);
        }

        @Override
        public String extractGroup(String objectId) {
            if(objectId.startsWith(regex))
                return "";
            return null;
        }

        @Override
        public List<DIDLObject> browseItems(String objectId, String filter, SortCriterion[] orderby) throws Exception {
            List<DIDLObject> items = new ArrayList<DIDLObject>();

            // Listing the buckets registers a BucketImagesHandler for each, which the loop fetches
            // back by id; the result concatenates every image of every selectable bucket in bucket
            // order.
            ImageBucketsHandler imageBucketsHandler = new ImageBucketsHandler(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPath(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            for (DIDLObject object : imageBucketsHandler.browse2(null)) {
                ContainerHandler handler = getContainerHandler(object.getId());
                if (handler == null) {
                    // A bucket without a registered handler is skipped with a warning.
                    log.warning("cannot find container handler for id: " + object.getId());
                    continue;
                }
                items.addAll(handler.browse2(null));
            }

            return items;
        }
    }

    @Override
    public BrowseResult browse(String objectId, BrowseFlag browseFlag, String filter, long startingIndex, long
            requestedCount, SortCriterion[] orderby) throws ContentDirectoryException {

		// Answers Browse: validates the id, checks remote access, answers metadata from
		// _didlObjects or children from the registered handler, rebuilding that handler from the
		// id when needed, then pages the result with filterBrowseResult.
		String userAgent = org.jupnp.protocol.sync.ReceivingActionContext.getRequestUserAgent();
		if (userAgent != null)
			log.info("User-Agent: " + userAgent);

        log.info("ObjectID: " + objectId);
        log.info("BrowseFlag: " + browseFlag);
        log.info("StartingIndex: " + startingIndex);
        log.info("RequestedCount: " + requestedCount);
        log.info("Filter: " + filter);

        // An empty object id is rejected with CANNOT_PROCESS.
        if(StringUtils.isEmpty(objectId))
            throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, "empty object id");

		DIDLContent rootCdsContent = new DIDLContent();

		try {

            long start = SystemClock.uptimeMillis();
            BrowseResult result;

            checkAction();

			// A missing BrowseFlag is treated as BrowseDirectChildren.
			if (browseFlag == null) {
                browseFlag = BrowseFlag.DIRECT_CHILDREN;
                log.warning("null BrowseFlag, forced BrowseDirectChildren");
            }

            // The remote access check runs for every child browse except of the root; root and
            // metadata browses skip it.
            if (!"0".equals(objectId) && !browseFlag.equals(BrowseFlag.METADATA)) {
                if (objectId.endsWith("/error_message"))
                    throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, _context.getString(R.string.not_a_valid_folder));

            	result = checkAllowedRemoteClient(objectId);
                if (result != null)
                    return result;
            }

			// Metadata is answered only from objects cached by earlier listings; an unknown id
			// gives NO_SUCH_OBJECT.
			if (browseFlag.equals(BrowseFlag.METADATA)) {
				DIDLObject didlObject = _didlObjects.get(objectId);
				if(didlObject == null)
					throw new ContentDirectoryException(ContentDirectoryErrorCode.NO_SUCH_OBJECT, "cannot find object id=" + objectId);

                rootCdsContent.addObject(didlObject);

				String didl = new DIDLParser().generate(rootCdsContent);
                result = new BrowseResult(didl, 1, 1);
			} else {
                ContainerHandler handler = getContainerHandler(objectId);

                if (handler == null) { // container may have not been initialized yet by parent
                    ContainerHandler containerBrowser = null;

                    // Ids "video/<bucket>" are rebuilt by relisting the video buckets under id
                    // "video", which registers "video/<bucketId>" handlers.
                    if(objectId.startsWith("video/"))
                        containerBrowser = new BucketsHandler("video", MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                    else if(objectId.startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPath()))
                        containerBrowser = new ImageBucketsHandler(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPath(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    else if(objectId.startsWith(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI.getPath())) {
                        Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI.buildUpon().path(objectId).build();
                        containerBrowser = new AlbumsHandler(getParentId(objectId), uri);
                    } else if(objectId.startsWith(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI.getPath())) {
                        // An artist id is rebuilt the same way: the single-artist uri relists that
                        // artist under its parent, registering the artist's albums handler under
                        // the original id.
                        Uri uri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI.buildUpon().path(objectId).build();
                        containerBrowser = new AlbumContainerHandler(getParentId(objectId), uri);
                    }  else if(objectId.startsWith(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI.getPath()))
                        containerBrowser = new GenresBrowser(getParentId(objectId));
                    else if(objectId.startsWith(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI.getPath())) {
                        Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI.buildUpon().path(objectId).build();
                        containerBrowser = new PlaylistHandler(getParentId(objectId), uri);
                    } else if(objectId.startsWith("skydrive://")) {
                        // Cloud folders are rebuilt directly from their id, so any folder id of
                        // these services can be browsed without listing its parents.
                        handler = new OneDriveDirectory(objectId, this);
                    } else if(objectId.startsWith("gdrive://")) {
                        handler = new GoogleDriveDirectory(objectId, this);
                    } else if(objectId.startsWith("db://")) {
                        handler = new DropboxFolderContainer(objectId, this);
					} else if(objectId.startsWith("box://0")) {
						handler = new BoxDirectory(objectId, this);
                    } else if(objectId.startsWith("gphotos://")) {
                        if (objectId.endsWith("/recent"))
                            handler = new GooglePhotosRecentDirectory(objectId, this, GooglePhotosPrefsActivity.loadCredentials());
                        else
                            handler = new GooglePhotosAlbumDirectory(objectId, this, GooglePhotosPrefsActivity.loadCredentials());
                    } else if (TidalRootContainer.isRadioId(objectId)) {
                        // TIDAL radio ids get their own container created from the id.
                        handler = TidalRootContainer.createTrackRadioContainer(this, objectId);
                    } else if(com.evvera.android.utils.AppUtils.isNougatOrLater() && FileUtils.isExternalStorageUri(Uri.parse(objectId))) {
                        // walk the document tree down to the folder named by the object id
                        String parts[] = StringUtils.split(org.jupnp.util.URIUtil.percentDecode(objectId), ":");

                        // The id is percent-decoded and split on ':' with empty tokens dropped; a
                        // tree document uri gives four parts, the last being the relative path,
                        // for example "Music/Rock", whose segments are then looked up one by one.
                        if (parts.length == 4) {
                            String pathSegments[] = StringUtils.split(parts[3], "/");
                            Uri uri = Uri.parse(objectId);

                            androidx.documentfile.provider.DocumentFile mediaSource = androidx.documentfile.provider.DocumentFile.fromTreeUri(BubbleUpnpApp.getInstance(), uri);
                            if (mediaSource != null) {
                                for (String pathSegment : pathSegments) {
                                    mediaSource = mediaSource.findFile(pathSegment);
                                    if (mediaSource == null)
                                        break;
                                }
                                if (mediaSource != null) {
                                    // Characters 6 to 14 of the uri path are taken as the volume
                                    // id: a path starting "/tree/1234-5678:" yields "1234-5678".
                                    String volumeId = uri.getPath().substring(6, 15);
                                    handler = new LocalFolderContainer(this, volumeId, mediaSource);
                                }
                            }
                        }
                    } else if(new File(objectId).isDirectory()) {
                        // Any id that names an existing directory gets a filesystem handler.
                        handler = new FolderDirectoryContainer(this, objectId);
                    }

                    if(containerBrowser != null) {
                        // Listing the rebuilt parent registers handlers for its children; the id
                        // is then looked up again, and if it was not among them the request fails
                        // with NO_SUCH_OBJECT.
                        containerBrowser.browse2(null);
                        handler = getContainerHandler(objectId);
                    }

                    if (handler == null)
                        throw new ContentDirectoryException(ContentDirectoryErrorCode.NO_SUCH_OBJECT, "cannot find container id=" + objectId);
                }

                // The handler receives the client's sort criteria; paging and client adaptation
                // happen in filterBrowseResult.
                result = filterBrowseResult(objectId, handler.browse2(orderby), startingIndex, requestedCount);
            }

            long duration = SystemClock.uptimeMillis() - start;
            log.info(String.format(Locale.US, "browsed %d/%d items in %dms", result.getCountLong(), result.getTotalMatchesLong(), duration));

            return result;
		} catch (Exception ex) {
            log.warning("Browse error: " + ex);
            log.warning(Log.getStackTraceString(ex));
			if (ex instanceof NullPointerException)
				BaseApplication.logError(ex);
			org.seamless.util.Exceptions.restoreInterrupt(ex);
			if (ex instanceof ContentDirectoryException)
				throw (ContentDirectoryException) ex;
            if(ex.getMessage() == null)
                throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS);
			throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, ex.getMessage());
		}
    }

    /**
     * Returns an error message item if read external storage permission not granted.
     *
     * @param containerHandler the enclosing container
     * @return an error message item or null if permission granted
     */
    protected List<DIDLObject> checkReadExternalStoragePerm(ContainerHandler containerHandler) {
        // Null means the caller may proceed; without storage permission, remote clients get an
        // explanatory error item and local callers an empty list.
        if (!com.evvera.android.bubbleupnp.AppUtils.hasReadStoragePermission()) {
            log.warning("checkReadExternalStoragePerm: perm not granted for container id: " + containerHandler.getId2());
            if (org.jupnp.protocol.sync.ReceivingActionContext.isRemoteRequest())
                return genNeedReadExternalStoragePerm(containerHandler.getId2());
            return new ArrayList<DIDLObject>();
        }

        return null;
    }

    DIDLObject fileToDIDLObject(androidx.documentfile.provider.DocumentFile source, String parentId, boolean doMetadata, List<androidx.documentfile.provider.DocumentFile> subtitleFiles) throws Exception {
        // The document uri serves as the id; folders become StorageFolder objects with no child
        // count.
        String id = source.getUri().toString();
        String title = source.getName();
        boolean isFolder = source.isDirectory();

        if (isFolder)
            return new StorageFolder(id, parentId, title, null, null, null);

        // Files whose extension a playlist provider recognises become PlaylistContainer objects
        // titled without the extension.
        if (SpecificPlaylistFactory.getInstance().findProviderByExtension(title) != null) {
            PlaylistContainer container = new PlaylistContainer(
                    id,
                    parentId, CommonUtils.withoutExtension(title),
                    null, null);
            return container;
        }

        String contentType = MimeTypeUtils.getMimeType(source.getName());
        // Null is returned for files with no known mime type.
        if (contentType == null)
            return null;

        Item item = null;
        Res res = makeContentUriRes(source.getUri(), contentType, null);

        // Audio files become MusicTrack objects even on legacy Android, while video and image
        // items are only created on newer builds; elsewhere such files return null.
        if (AudioFormats.isKnownMime(contentType)) {
            item = new MusicTrack(id, parentId, title, null, null,
                    (PersonWithRole) null, new Res[]{res});
        }

        if (!BubbleUpnpApp.getInstance().isLegacyAndroid()) {
            if (MediaFormats.isVideoMimeType(contentType)) {
                VideoItem videoItem = new VideoItem(id, parentId, title, null, res);
                // A matching subtitle is attached only when the caller passed the folder's
                // subtitle files.
                if (subtitleFiles != null) {
                    androidx.documentfile.provider.DocumentFile subtitleFile = findSubtitleFile(source, subtitleFiles);
                    if (subtitleFile != null)
                        addVideoItemSubtitle(videoItem, source, subtitleFile);
                }
                item = videoItem;
            } else if (ImageFormats.isImageMimeType(contentType)) {
                item = new ImageItem(id, parentId, title, null, res);
            }
        }

        // Metadata is filled in asynchronously, so the item may still lack tags when first
        // returned.
        if (doMetadata && item != null)
            MediaItemMetadata.extractItemMetadataAsync(source, item, res);

        return item;
    }

    DIDLObject fileToDIDLObject(File file, String parentId, boolean doMetadata, List<File> subtitleFiles) throws Exception {
        // The absolute path is the id, and browse maps such ids back to FolderDirectoryContainer
        // when they are directories.
        String id = file.getAbsolutePath();
        String title = file.getName();
        boolean isFolder = file.isDirectory();

        if (isFolder) {
            String children2[] = file.list();
            // File.list() returns null when the directory cannot be read, which leaves the child
            // count unknown.
            Integer childCount = children2 != null ? children2.length : null;
            return new StorageFolder(id, parentId, title, null, childCount, null);
        }

        if (SpecificPlaylistFactory.getInstance().findProviderByExtension(file.getName()) != null) {
            PlaylistContainer container = new PlaylistContainer(
                    id,
                    parentId,
                    CommonUtils.withoutExtension(title),
                    null, null);
            return container;
        }

        String contentType = MimeTypeUtils.getMimeType(file.getName());
        if (contentType == null)
            return null;

        DLNAProtocolInfo protocol = DlnaProtocols.getProtocolInfo(contentType);
        // The stream URL carries the encoded path, and the resource size is the file length.
        String path = encodeFilenameURLPath(file.getPath());

        String streamUrl = makeStreamUrl(path);
        Res res = new Res(protocol, file.length(), null, null, streamUrl);

        Item item = null;

        if (AudioFormats.isKnownMime(contentType)) {
            item = new MusicTrack(id, parentId, title, null, null,
                    (PersonWithRole) null, new Res[]{res});
        }

        if (!BubbleUpnpApp.getInstance().isLegacyAndroid()) {
            if (MediaFormats.isVideoMimeType(contentType)) {
                VideoItem videoItem = new VideoItem(id, parentId, title, null, res);
                item = videoItem;
                if (subtitleFiles != null) {
                    File subtitleFile = CommonUtils.findSiblingMatch(file, subtitleFiles);
                    if (subtitleFile != null)
                        addVideoItemSubtitle(videoItem, file, subtitleFile);
                }

                // Videos get a generated thumbnail at /videothumbgen plus the encoded path, and
                // images one at /thumbgen, both as PNG_TN.
                String thumbUrl = makeStreamUrl("/videothumbgen" + path);
                if (thumbUrl != null)
                    MediaItemMetadata.addAlbumArtUri(item, thumbUrl, DLNAProfiles.PNG_TN);
            } else if (ImageFormats.isImageMimeType(contentType)) {
                item = new ImageItem(id, parentId, title, null, res);
                String thumbUrl = makeStreamUrl("/thumbgen" + path);
                if (thumbUrl != null)
                    MediaItemMetadata.addAlbumArtUri(item, thumbUrl, DLNAProfiles.PNG_TN);
            }
        }

        // Unlike the document variant, metadata is read synchronously from the file.
        if (doMetadata && item != null)
            MediaItemMetadata.extractMetadataFromFile(file, item, res);

        return item;
    }

    public void fireRootContentChanged() {
        // Without a listener nothing happens.
        if (_listener != null) {
            log.info("fireRootContentChanged");
            _listener.onContentChanged();
        }
    }

    public List<DIDLObject> genErrorMessageItem(String parentId, String errorMessage) {
        // Uses no error code, so clients recognised by isXbox360Request get 24-character numbered
        // lines.
        return genErrorMessageItem(parentId, errorMessage, null);
    }

    public List<DIDLObject> genErrorMessageItem(String parentId, String errorMessage, String contentDirectoryErrorCode) {
        List<DIDLObject> items = new ArrayList<DIDLObject>();

        // PS3 requests get three playable placeholders, audio, video and image, with ids
        // "<parent>/1" to "/3", each pointing at an empty stream and showing the warning icon.
        if (org.jupnp.protocol.sync.ReceivingActionContext.isPS3Request()) {
            MusicTrack audioItem = new MusicTrack(
                parentId + "/1", parentId, errorMessage, (String) null, (String) null, (String) null,
                    new Res(DlnaProtocols.getProtocolInfo("audio/mpeg"), null, null, null, makeStreamUrl("/empty.mp3")));
            addObjectAlbumArtPropertyWarningIcon(audioItem);
            items.add(audioItem);

            VideoItem videoItem = new VideoItem(
                    parentId + "/2", parentId, errorMessage, null, new Res(DlnaProtocols.getProtocolInfo("video/mp4"), null, null, null, makeStreamUrl("/empty.mp4")));
            addObjectAlbumArtPropertyWarningIcon(videoItem);
            items.add(videoItem);

            ImageItem imageItem = new ImageItem(
                    parentId + "/3", parentId, errorMessage, null, new Res(DlnaProtocols.getProtocolInfo("image/png"), null, null, null, makeStreamUrl("/empty.png")));
            addObjectAlbumArtPropertyWarningIcon(imageItem);
            items.add(imageItem);
        } else if (org.jupnp.protocol.sync.ReceivingActionContext.isXbox360Request()) {
            // split the message into several short entries, one per line of text
            int linePos = 0;
            // Clients recognised by isXbox360Request get the message cut into fixed-width entries:
            // code "16" gives 11 characters with no counter, otherwise 24 characters prefixed with
            // the line number.
            int maxCharsPerLine;
            boolean addCounter;

            if ("16".equals(contentDirectoryErrorCode)) {
                maxCharsPerLine = 11;
                addCounter = false;
            } else {
                maxCharsPerLine = 24;
                addCounter = true;
            }

            int line = 1;
            for (;;) {
                // A 30-character message at width 24 gives "1 <first 24 chars>" and "2 <last 6
                // chars>"; at width 11 it gives 11, 11 and 8 characters. Each piece is trimmed.
                int linePosEnd = Math.min(linePos + maxCharsPerLine, errorMessage.length());
                String lineText = errorMessage.substring(linePos, linePosEnd).trim();
                if (addCounter) {
                    lineText = String.format(Locale.ROOT, "%d %s", line, lineText);
                }

                // Ids read "<parent>/<line>/unplayable_item".
                String id = String.format(Locale.ROOT, "%s/%d/%s", parentId, line, "unplayable_item");

                DIDLObject item;
                // Code "15" makes each line a video item pointing at the empty mp4; otherwise each
                // line is a container with the StorageFolder class.
                if ("15".equals(contentDirectoryErrorCode)) {
                    item = new VideoItem(id, parentId, lineText, null, new Res(DlnaProtocols.getProtocolInfo("video/mp4"), null, null, null, makeStreamUrl("/empty.mp4")));
                } else {
                    item = new Container(id, parentId, lineText, null, StorageFolder.CLASS, null);
                }

                items.add(item);
                // An empty message still produces one empty entry, since the loop body runs once
                // before this check.
                if (linePosEnd >= errorMessage.length())
                    break;
                linePos = linePosEnd;
                ++line;
            }
        } else {
            // Other clients get one container with id "<parent>/error_message", the id browse
            // refuses and doCloudSearch recognises.
            Container warningContainer = new Container(parentId + "/" + "error_message", parentId, errorMessage, null, CONTAINER_CLASS, null);
            // Only remote clients see the warning icon.
            if(org.jupnp.protocol.sync.ReceivingActionContext.isRemoteRequest())
                addObjectAlbumArtPropertyWarningIcon(warningContainer);
            items.add(warningContainer);
        }

        return items;
    }

    public List<DIDLObject> genNeedReadExternalStoragePerm(String parentId) {
        // Message item used by checkReadExternalStoragePerm for remote clients.
        return genErrorMessageItem(parentId, _context.getString(R.string.browse_need_read_external_storage_permission));
    }


    public List<DIDLObject> genNoNetworkAvailableItem(String parentContainerId) throws Exception {
        // Message item for cloud handlers that find no network.
        return genErrorMessageItem(parentContainerId, _context.getString(R.string.browse_no_network_error));
    }

    public List<DIDLObject> genRemoteBrowsingDisabledErrorMessageItem(String containerId, int sourceResId) {
        Context context = BubbleUpnpApp.getInstance();

        // The message names the device model, the disabled source and the settings path where
        // remote browsing can be enabled.
        String message = context.getString(R.string.remote_browsing_disabled, Build.MODEL,
                context.getString(sourceResId),
                com.evvera.android.bubbleupnp.AppUtils.buildSettingsBreadcrumb(
                        context.getString(R.string.local_and_cloud), context.getString(R.string.configure_media_allowed_for_remote_browsing)));
        return genErrorMessageItem(containerId, message);
    }

	public List<DIDLObject> genReqLicensedVersionItem(String itemId) {
		// The format string comes from AppUtils.decrypt at run time and is filled with the app
		// name and Build.MODEL.
		return genErrorMessageItem(itemId, String.format(AppUtils.decrypt(new byte[] { -59, -83, -68, 23, 85, 60, -93, 38, 30, 104, 8, 109, -70, 29, 104, -6, 114, 90, -38, 20, -79, 48, 58, -61, 7, 114, -71, -31, 13, -42, 87, 32, -110, -41, -48, 21, 20, -7, -50, 37, 41, -4, 94, -79, 119, -8, -24, -126 }), _context.getString(R.string.app_name), Build.MODEL));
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
		// Any step failing returns null, which makes getResourceFromFilename serve the original
		// file instead.
		Matrix matrix = getJpegTransformationMatrix(filename);
		if (matrix == null)
			return null;

		// Decoded scaled down so its longer side does not exceed maxSize, then transformed by the
		// EXIF matrix.
		Bitmap bm = BitmapUtils.decodeFileScaled(filename, maxSize);
		if (bm == null)
			return null;

		bm = BitmapUtils.transformBitmap(bm, matrix);
		if (bm == null)
			return null;

		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Re-encoded as JPEG at quality 100 and labelled with JPEG_TN's content format whatever
		// the source format was.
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
		// Any image mime type is accepted here, not only JPEG.
		String mimeType = app.audio.MimeTypeUtils.getMimeType(filename);
		if (!app.audio.ImageFormats.isImageMimeType(mimeType))
			return null;

		try {
			// A missing Orientation tag is passed on as -1, and matrixForOrientation decides what
			// matrix, if any, that gives.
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

		// Set before any branch runs, so they are present even on responses that later fail.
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
			// "/drawable/tidal" looks up the drawable resource named "tidal" in the app package;
			// an unknown name throws.
			String drawableName = path.substring("/drawable/".length());
			Resources resources = BubbleUpnpApp.getInstance2().getResources();
			int resId = resources.getIdentifier(drawableName, "drawable", BubbleUpnpApp.getInstance2().getPackageName());
			if (resId == 0) {
				throw new Exception("no drawable resource id found for: " + drawableName);
			}
			return createDrawableInputStreamResource(path, request, response, resId);
		}
		
		// Everything below reads storage, so nothing past this point is served while storage is
		// unavailable.
		if (!_externalStorageAvailable) {
			throw new Exception("external storage is not available");
		}

		if (path.startsWith(Albums.EXTERNAL_CONTENT_URI.getPath())) {
            // From Android Q album art comes from loadThumbnail on the album uri, bounded by 2048
            // px; earlier versions serve the file named in the ALBUM_ART column.
            if(AppUtils.isQOrLater()) {
                Bitmap bitmap;
                try {
                    bitmap = _contentResolver.loadThumbnail(uri, new Size(2048, 2048), null);
                } catch (IOException e) {
                    // On failure PS3 requests get the nocover drawable while other clients get the
                    // error.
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

        // Album art requests recognised by isXbox360AlbumArtRequest are served as video thumbnails
        // whatever their path.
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
            // For those album art requests the uri is rebuilt on the video thumbnails path from
            // the last segment of the id.
            if(isHDPIVideoThumbnail) {
                tnUri  = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
                uri = tnUri.buildUpon().appendPath(app.audio.CommonUtils.fileNameOf(id)).build();
            } else if (path.startsWith(Thumbnails.EXTERNAL_CONTENT_URI.getPath())) {
                tnUri = Thumbnails.EXTERNAL_CONTENT_URI;
            } else {
                tnUri = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
            }

            // Before Q the thumbnail row is looked up by video_id or image_id with MINI_KIND.
            String column_id = tnUri == MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI ? "video_id" : "image_id";

            // The last path segment must be numeric; otherwise the NumberFormatException
            // propagates as a failed request.
            int originId = Integer.parseInt(app.audio.CommonUtils.fileNameOf(uri.getPath()));

            String selection = column_id + " = " + originId + " AND kind = " + Thumbnails.MINI_KIND;

            Cursor c = _contentResolver.query(tnUri, new String[] { MediaColumns.DATA }, selection, null, null);
            try {
                AppUtils.checkCursor(c);
            } catch (Exception e) {
                // thumbnail not in the database yet: have it generated, then query again
                Bitmap bm = tnUri == MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI ? MediaStore.Video.Thumbnails.getThumbnail(_contentResolver, originId, Thumbnails.MINI_KIND, new BitmapFactory.Options()) : Thumbnails.getThumbnail(_contentResolver, originId, Thumbnails.MINI_KIND, new BitmapFactory.Options());
                // Only the thumbnail row created as a side effect is needed, so the bitmap is
                // recycled at once and the table is queried again.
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
            // The thumbnail's mime comes from its file name, defaulting to JPEG_TN's content
            // format.
            String mimeType = app.audio.MimeTypeUtils.getMimeType(filename);
            if (mimeType == null) {
                mimeType = DLNAProfiles.JPEG_TN.getContentFormat();
            }

            JettyUtils.handleGetContentFeaturesHeader(request, response, mimeType);
            return new MimeTypeFileResource(filename, mimeType);
        }

		// Resolves /shorten/ and /b64/ paths; any other path comes back unchanged and continues to
		// the later branches.
		String filename = decodeFilenameURLPath(path);

		// A decoded content uri is streamed from the resolver; its size comes from
		// OpenableColumns.SIZE, else from available() when positive, else -1 for unknown.
		if (FileUtils.isContentUriString(filename)) {
			String m_mimeType = app.audio.MimeTypeUtils.getMimeType(filename);
			if (m_mimeType == null)
				throw new Exception("no extension found: " + filename);
			String fileName = app.audio.CommonUtils.baseName(filename);
			String mimeType = _mediaServer.overrideMimeType(request, m_mimeType);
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
				// available() reports bytes readable without blocking, which may be less than the
				// whole stream.
				fileSize = in.available();
				if (fileSize == 0)
					fileSize = -1;
				else
					log.info(String.format(Locale.ROOT, "got size from input stream: %d", fileSize));
			}

			JettyUtils.handleGetContentFeaturesHeader(request, response, mimeType);
			// Content uri streams have no file, so captions come from the URL registered during
			// browsing.
			handleGetCaptionInfoSecHeader(request, response, null, mimeType);

			log.info(String.format(Locale.ROOT, "serving content uri: %s, size: %d, mime: %s", fileName, fileSize, mimeType));

			return new InputStreamResource(fileName, in, fileSize, mimeType);
		}

		File file = new File(filename);

		if (file.exists()) {
			String mimeType = app.audio.MimeTypeUtils.getMimeType(file.getName());
			if (mimeType == null) {
				// Playlist files are served with the first mime type of their provider's first
				// content type.
				christophedelory.playlist.SpecificPlaylistProvider e = christophedelory.playlist.SpecificPlaylistFactory.getInstance().findProviderByExtension(file.getName());
				if (e != null) {
					mimeType = e.getContentTypes()[0].getMimeTypes()[0];
					log.info(String.format("serving playlist file: %s, mime-type: %s", file, mimeType));
				}
			}

			if (mimeType == null) {
				try {
					// Files still without a mime type are probed as an embedded picture, such as a
					// cover extracted from a track.
					app.audio.EmbeddedPicture picture = new app.audio.EmbeddedPicture(file);
					mimeType = picture.getMimeType();
				} catch (IOException e) {
					// ignore
				}
			}

			if (mimeType == null)
				throw new Exception("unrecognized mime-type");

			mimeType = _mediaServer.overrideMimeType(request, mimeType);

			JettyUtils.handleGetContentFeaturesHeader(request, response, mimeType);
			handleGetCaptionInfoSecHeader(request, response, file, mimeType);

			log.info("serving file: " + file);

			return getResourceFromFilename(request, file.getAbsolutePath(), mimeType);
		}

		// A "/thumbgen/b64/..." path does not start with "/b64/", so decodeFilenameURLPath returns
		// it unchanged, no such file exists, and it arrives here.
		if (path.startsWith("/thumbgen") || path.startsWith("/videothumbgen") || path.startsWith("/picasathumbgen") || path.startsWith("/urlthumbgen")) {
			Bitmap bitmap;

			if (path.startsWith("/thumbgen")) {
				// The remainder after the prefix is itself a /b64/ path, decoded to the image file
				// to be scaled to 160 px and rotated.
				filename = path.substring("/thumbgen".length());
				filename = decodeFilenameURLPath(filename);

				bitmap = BitmapUtils.decodeFileScaled(filename, 160);
				if (bitmap == null)
					throw new Exception("could not resize bitmap");
				
				bitmap = BitmapUtils.transformBitmap(bitmap, getJpegTransformationMatrix(filename));
			} else if (path.startsWith("/videothumbgen")) {
				filename = path.substring("/videothumbgen".length());
				filename = decodeFilenameURLPath(filename);

				// The video's MediaStore id is found by its _data path, escaped with
				// sqlEscapeString, and read from column 0.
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
				// "/urlthumbgen/<url>" downloads the image at that URL and scales it to 160 px.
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
			// Picasa content is served by swapping the media authority for the Picasa provider's
			// on the same path.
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

		// The final fallback treats the path as a MediaStore row and serves the file named by its
		// _data column, with the mime normalised by getCursorMimeType.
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
			mimeType = _mediaServer.overrideMimeType(request, mimeType);
		}

		JettyUtils.handleGetContentFeaturesHeader(request, response, mimeType);

		File dataFile = new File(filename);

		handleGetCaptionInfoSecHeader(request, response, dataFile, mimeType);

		log.info(String.format("serving file: %s, mime-type: %s, exists: %s, canRead: %s", filename, mimeType, dataFile.exists(), dataFile.canRead()));

		return getResourceFromFilename(request, filename, mimeType);
	}

	public org.eclipse.jetty.util.resource.Resource getResourceFromFilename(javax.servlet.http.HttpServletRequest request, String filename, String mimeType) throws Exception {
		org.eclipse.jetty.util.resource.URLResource res = null;

		// Images are served rotated according to EXIF and scaled to at most 1280 px, or to the
		// width in the "w" parameter; an invalid "w" is logged and the default kept.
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

		// When no rotated copy could be made, or the file is not an image, the file is served as
		// is.
		if (res == null) {
            if (org.jupnp.http.RequestInfo.isJRiverRequest(request)) {
                Watchdog.disablePermanently();
            }
			res = new MimeTypeFileResource(filename, mimeType);
		}

		return res;
	}

	public void invalidateCachedSearchQueries() {
		// Drops every cached search result; setContentFlags calls it so results from disabled
		// sources are not reused.
		for (SearchQuery searchQuery : _searchQueries) {
			if (searchQuery instanceof CachedSearch) {
				CachedSearch cachedSearch = (CachedSearch) searchQuery;

				cachedSearch.invalidate();
			}
		}
	}

	public boolean isAvailable() {
		return _externalStorageAvailable;
	}

	public boolean isExcludedRemoteDir(File dir) {
		if (!org.jupnp.protocol.sync.ReceivingActionContext.isRemoteRequest())
			return false;
		
		// Exact File equality, unlike isExcludedRemoteFile, which also matches files inside the
		// directories.
		return _excludedRemoteDirs.contains(dir);
	}

	public boolean isFSL() {
		return _isFSL;
	}

	protected boolean isNetworkAvailable() {
		// Any non-null network info counts as available.
		return _context.getNetworkInfo() != null;
	}
    
    protected class RootFolderSearch extends SearchQuery {

        /**
         * Matched by prefix; the container and any further conditions are ignored and every
         * MediaStore video is returned.
         */
        public RootFolderSearch(String pattern) throws PatternSyntaxException {
            super(pattern);
        }

        @Override
        public String extractGroup(String searchCriteria) {
            if (searchCriteria.startsWith(regex)) {
                return "";
            }
            return null;
        }

        @Override
        public List<DIDLObject> browseItems(String containerId, String groupIdx, SortCriterion[] orderBy) throws Exception {
            ContainerHandler handler = new FolderHandler("0");

            return handler.browse2(orderBy);
        }
    }

    public void shutdown() {
        stopWatchingExternalStorage();
    }

    // maps a short .srt path to the full path so it can be resolved later
    public String shortenPath(String path) {
        // A path whose hashCode is 12345 gives "/shorten/12345.srt" and a negative hash gives
        // "/shorten/-12345.srt"; every call adds a mapping to _shortenPaths.
        String bogusURI = java.lang.String.format(Locale.ROOT, "%s%d.srt", "/shorten/", path.hashCode());
        _shortenPaths.put(bogusURI, path);
        return bogusURI;
    }

    public Item makeContentDIDLItem(Uri uri, String mime) throws Exception {

        // Converts an arbitrary content uri into a DIDL item: resolve the mime type, then either
        // build the item directly, copy the content to a cache file, or, for the media authority,
        // browse the MediaStore row.
        String uriAuthority = uri.getAuthority();

        if (PICASA_CONTENT_URI != null && "com.android.gallery3d.provider".equals(uriAuthority)
                && !PICASA_CONTENT_URI.getAuthority().equals(uriAuthority)) {
            // rewrite the gallery3d authority to the Picasa provider's one
            uri = Uri.parse(uri.toString().replace("com.android.gallery3d.provider", PICASA_CONTENT_URI.getAuthority()));
            // After the rewrite, the authority check below uses the Picasa authority.
            uriAuthority = PICASA_CONTENT_URI.getAuthority();
            log.warning("makeContentDIDLItem: fixed bogus picasa authority");
        }
        // Only "media" uris go through MediaStore handlers; every other authority builds its item
        // here.
        boolean isMediaAuthority = "media".equals(uriAuthority);

        if (mime == null) {
            try {
                // The provider's MIME_TYPE column is tried first, then the extension of the last
                // path segment.
                mime = getContentUriMimeType(uri);
            } catch (IllegalStateException ex) {
                log.warning(String.format("getContentUriMimeType: %s: %s", uri, ex));
            }
        }

        if (mime == null) {
            List<String> uriPathSegments = uri.getPathSegments();
            if (!uriPathSegments.isEmpty())
                mime = MimeTypeUtils.getMimeType(com.google.common.collect.Iterables.getLast(uriPathSegments));
        }

        if (mime == null) {
            throw new Exception("content uri has no mime-type");
        }

        String title = null;
        Long size = null;
        androidx.documentfile.provider.DocumentFile mediaSource = null;

        if (!isMediaAuthority) {

            // Title and size come from the single document when available, else the title from the
            // uri's display path.
            mediaSource = androidx.documentfile.provider.DocumentFile.fromSingleUri(BubbleUpnpApp.getInstance(), uri);
            if (mediaSource == null) {
                title = CommonUtils.fileNameOf(com.evvera.android.bubbleupnp.AppUtils.getDisplayPath(uri.toString()));
            } else {
                title = mediaSource.getName();
                size = mediaSource.length();
            }

            // without persistent access, non-video content is copied to a cache file
            if (!com.evvera.android.utils.AppUtils.takePersistableUriPermission2(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    && !MediaFormats.isVideoMimeType(mime)) {

                // Reached only when persistable read permission could not be taken and the content
                // is not video; without an external cache dir the uri is used directly.
                File localCacheDir = BubbleUpnpApp.getInstance().getExternalCacheDir();
                if (localCacheDir == null) {
                    log.warning("makeContentDIDLItem: getExternalCacheDir() is null");
                }
                else {
                    InputStream is = BubbleUpnpApp.getInstance().getContentResolver().openInputStream(uri);
                    // Content is copied only when available() is positive; the cache file is named
                    // after the uri's hash code plus the mime's extension.
                    if (is.available() > 0) {
                        String ext = MimeTypeUtils.getExtension(mime);
                        String filename = String.valueOf(uri.hashCode());
                        if (ext != null) {
                            filename += "." + ext;
                        }
                        File outTmpFile = new File(localCacheDir, filename);

                        log.severe("makeContentDIDLItem: " + outTmpFile.getPath());

                        org.apache.commons.io.FileUtils.copyInputStreamToFile(is, outTmpFile);
                        Item item = makeFileDIDLItem(outTmpFile.getPath(), mime, null, title, null);
                        // The id is set back to the uri string so the item is identified by the
                        // original content uri rather than the cache file.
                        item.setId(uri.toString());
                        return item;
                    } else {
                        log.info("makeContentDIDLItem: stream has no size, not converting to File");
                    }
                }
            }
        }

        ContainerHandler handler;

        if (AudioFormats.isKnownMime(mime)) {
            if (!isMediaAuthority) {
                Res res = makeContentUriRes(uri, mime, size);
                // Direct audio items get id = uri string and parent "0"; with a document, tags are
                // read asynchronously and any embedded picture becomes the cover.
                MusicTrack item = new MusicTrack(uri.toString(), "0", title, (String) null, (String) null, (String) null, new Res[]{res});
                if (mediaSource != null) {
                    MediaItemMetadata.extractItemMetadataAsync(mediaSource, item, res);

                    File embeddedPicture = MediaItemMetadata.extractEmbeddedPicture(item);
                    if (embeddedPicture != null)
                        addDIDLObjectFileCover(item, embeddedPicture);
                }
                return item;
            } else {
                // For media uris a handler with id "parent" browses the single row, so the
                // returned item's id is "parent/<media id>".
                handler = new AudioContainerHandler("parent", uri);
            }
        } else if (MediaFormats.isVideoMimeType(mime)) {
            if (!isMediaAuthority) {
                Res res = makeContentUriRes(uri, mime, size);
                VideoItem item = new VideoItem(uri.toString(), "0", title, null, res);
                if (mediaSource != null) {
                    MediaItemMetadata.extractItemMetadataAsync(mediaSource, item, res);
                }
                return item;
            } else {
                handler = new FolderHandler("parent", uri);
            }
        } else if (ImageFormats.isImageMimeType(mime)) {
            if (!isMediaAuthority) {
                // Picasa uris become Photo items through makePicasaDIDLItem.
                if (PICASA_CONTENT_URI != null && PICASA_CONTENT_URI.getAuthority().equals(uriAuthority)) {
                    return makePicasaDIDLItem(uri, mime);
                }
                return new org.jupnp.support.model.item.ImageItem(uri.toString(), "0", title, null, makeContentUriRes(uri, mime, size));

            } else {
                handler = new BucketImagesHandler("parent", uri);
            }
        } else throw new Exception("unmanaged mime-type: " + mime);

        // The first object from the single-row listing is returned; an empty listing, for example
        // when the row fails the handler's filters, throws IndexOutOfBoundsException.
        return (Item) handler.browse2(null).get(0);
    }

    public Item makeFileDIDLItem(String filePath, String mime, String albumArtURI, String albumArtFileName, File srtFile) throws Exception {
        File file = new File(filePath);
        if (!file.exists()) {
            throw new Exception(String.format("file does not exist: %s", filePath));
        }

        File parentFile = file.getParentFile();
        String id = file.getPath();
        // A file with no parent directory gets "/" as its parent id.
        String parentId = parentFile == null ? "/" : parentFile.getPath();

        if (mime == null) {
            mime = MimeTypeUtils.getMimeType(file.getName());
            if (mime == null)
                throw new Exception("cannot get file mime-type");
        }
        DLNAProtocolInfo protocolInfo = DlnaProtocols.getProtocolInfo(mime);


        String uri = encodeFilenameURLPath(file.getPath());

        String streamUrl = makeStreamUrl(uri);
        // The resource size is the file length and its URL carries the /b64/-encoded path.
        Res res = new Res(protocolInfo, file.length(), null, null, streamUrl);
        Item didlItem = null;

        if (AudioFormats.isKnownMime(mime))
            didlItem = new MusicTrack(id, parentId, albumArtFileName, albumArtURI, null, albumArtURI, res);

        else if (MediaFormats.isVideoMimeType(mime))
        {
            didlItem = new VideoItem(id, parentId, albumArtFileName, albumArtURI, res);
            // Uses srtFile when given, else a subtitle resolved next to the video.
            addVideoItemSubtitle((VideoItem) didlItem, file, srtFile);
       }

        else if (ImageFormats.isImageMimeType(mime))
        {
            didlItem = new ImageItem(id, parentId, albumArtFileName, albumArtURI, res);
            String thumbUri = makeStreamUrl("/thumbgen" + uri);
            if (thumbUri != null)
                MediaItemMetadata.addAlbumArtUri((ImageItem) didlItem, thumbUri, DLNAProfiles.PNG_TN);
        }

        if (didlItem != null) {
            // Metadata is read synchronously before the item is returned.
            MediaItemMetadata.extractMetadataFromFile(file, didlItem, res);
            return didlItem;
        }

        throw new Exception("unmanaged mime-type: " + mime);
    }

    public String makeStreamUrl(File file) throws IOException {
        // Encodes the file path as a /b64/ path and turns it into an absolute URL on this server.
        String uri = encodeFilenameURLPath(file.getPath());
        return makeStreamUrl(uri);
    }

    public String makeStreamUrl(String uri) {
        // _mediaServer.getUrl prefixes the path with this server's base URL.
        return _mediaServer.getUrl(uri);
    }

    @Override
    public BrowseResult search(String containerId,
                               String searchCriteria, String filter,
                               long startIndex, long maxCount,
                               SortCriterion[] orderby) throws org.jupnp.support.contentdirectory.ContentDirectoryException {

        log.info("ContainerID: " + containerId);
        log.info("SearchCriteria: " + searchCriteria);
        log.info("StartingIndex: " + startIndex);
        log.info("RequestedCount: " + maxCount);
        log.info("Filter: " + filter);
        log.info("User-Agent: " + org.jupnp.protocol.sync.ReceivingActionContext.getRequestUserAgent());

        // An empty criteria string is rejected with CANNOT_PROCESS.
        if (org.apache.commons.lang3.StringUtils.isEmpty(searchCriteria))
            throw new org.jupnp.support.contentdirectory.ContentDirectoryException(org.jupnp.support.contentdirectory.ContentDirectoryErrorCode.CANNOT_PROCESS, "Emtpy search criteria");

        try {
            checkAction();
            BrowseResult result;
            // The same remote access check as browse, applied to every search.
            if ((result = checkAllowedRemoteClient(containerId)) != null)
                return result;

            long beginTime = SystemClock.uptimeMillis();
            List<DIDLObject> objs = null;

            // The first query that claims the criteria runs, and the loop stops there even if it
            // returns an empty list.
            if (!org.jupnp.protocol.sync.ReceivingActionContext.isXbox360Request()) {
                for (SearchQuery query : _searchQueries) {
                    String group = query.extractGroup(searchCriteria);
                    if (group == null)
                        continue;
                    objs = query.browseItems(containerId, group, orderby);
                    break;
                }
                // Unclaimed criteria fail with ACTION_FAILED for same-device requests; others are
                // logged and handed to super.search.
                if (objs == null) {
                    if (org.jupnp.protocol.sync.ReceivingActionContext.isSameDeviceRequest())
                        throw new org.jupnp.support.contentdirectory.ContentDirectoryException(org.jupnp.model.types.ErrorCode.ACTION_FAILED, "");
                    log.warning("unable to handle search query: " + searchCriteria);
                }
            } else {
                objs = handleXboxSearch(containerId, orderby);
            }

            if (objs == null) {
                result = super.search(containerId,
                        searchCriteria, filter,
                        startIndex, maxCount,
                        orderby);
            } else {
                if (org.jupnp.protocol.sync.ReceivingActionContext.isRemoteRequest()) {
                    // Remote clients only see result types they are allowed to browse.
                    objs = filterSearchResultsRemote(objs);
                }
                // browsedId is null, so search results never get numbered titles.
                result = filterBrowseResult(null, objs, startIndex, maxCount);
            }

            long timeElapsed = SystemClock.uptimeMillis() - beginTime;

            log.info(String.format(Locale.US, "search found %d/%d items in %dms",
                    result.getCountLong(), result.getTotalMatchesLong(), timeElapsed));

            return result;
        } catch (Exception ex) {
            log.warning("Search error: " + ex);
            org.seamless.util.Exceptions.restoreInterrupt(ex);
            // Non-ContentDirectoryExceptions become CANNOT_PROCESS with their message or an empty
            // one.
            if (!(ex instanceof org.jupnp.support.contentdirectory.ContentDirectoryException))
                throw new org.jupnp.support.contentdirectory.ContentDirectoryException(org.jupnp.support.contentdirectory.ContentDirectoryErrorCode.CANNOT_PROCESS, ex.getMessage() != null ? ex.getMessage() : "");
            throw (org.jupnp.support.contentdirectory.ContentDirectoryException) ex;
        }
    }

    public void setContentFlags(int contentFlags) {
        // The order matters: the fixed-id handlers are rebuilt with the new flags, cached searches
        // are dropped, then the listener learns that the root changed.
        this._contentFlags = contentFlags;
        createXbox360ContainerHandlers();
        invalidateCachedSearchQueries();
        fireRootContentChanged();
    }

    public void setExcludedRemoteDirs(List<File> excludedDirs) {
        // Stored by reference, so later changes to the caller's list are seen by the exclusion
        // checks.
        _excludedRemoteDirs = excludedDirs;
        log.info("excluded remote directories: " + _excludedRemoteDirs);
    }

    public void setFSL(boolean isFSL) {
        this._isFSL = isFSL;
    }

    public void setIsMusicFolderAtRoot(boolean isMusicFolderAtRoot) {
        this._isMusicFolderAtRoot = isMusicFolderAtRoot;
    }

    public void setListener(Callback2 listener) {
        this._listener = listener;
    }


    void startWatchingExternalStorage() {
        // Each mount, unmount or removal broadcast re-reads the storage state with the event's
        // uri.
        _externalStorageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                log.info(intent.toString());
                com.evvera.android.utils.AppUtils.logIntentExtras(intent);

                updateExternalStorageState(intent.getData());
            }
        };
        IntentFilter filter = new IntentFilter();
        // These media broadcasts carry file: data uris, so the filter needs the file scheme to
        // match them.
        filter.addDataScheme("file");
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        _context.registerReceiver(_externalStorageReceiver, filter);
        // The initial state is computed immediately, without waiting for a broadcast.
        updateExternalStorageState(null);

        // On Nougat and later, USB attach and detach events are watched as well.
        if (com.evvera.android.utils.AppUtils.isNougatOrLater()) {
            _usbStorageReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    log.info(intent.toString());
                    com.evvera.android.utils.AppUtils.logIntentExtras(intent);

                    // refresh the root when a USB mass storage device is attached or detached
                    boolean isMassStorage = false;
                    // A device counts as mass storage by its device class, or by any interface of
                    // that class when the class is defined per interface.
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device.getDeviceClass() == UsbConstants.USB_CLASS_MASS_STORAGE) {
                        isMassStorage = true;
                    }
                    else if (device.getDeviceClass() == UsbConstants.USB_CLASS_PER_INTERFACE) {
                        for (int i = 0; i < device.getInterfaceCount(); i++) {
                            UsbInterface usbInterface = device.getInterface(i);
                            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE) {
                                isMassStorage = true;
                                break;
                            }
                        }
                    }
                    if (isMassStorage) {
                        // The root refresh is posted on _handler with a 5000 ms delay.
                        _handler.postDelayed(() -> fireRootContentChanged(), 5000);
                    }
                }
            };
            IntentFilter filter2 = new IntentFilter();
            filter2.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter2.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            _context.registerReceiver(_usbStorageReceiver, filter2);
        }
    }

    void stopWatchingExternalStorage() {
        // Both receivers are released; the USB one only on the versions where it was registered.
        com.evvera.android.utils.AppUtils.unregisterReceiverSafely(_context, _externalStorageReceiver);
        if (com.evvera.android.utils.AppUtils.isNougatOrLater()) {
            com.evvera.android.utils.AppUtils.unregisterReceiverSafely(_context, _usbStorageReceiver);
        }
    }

    void updateExternalStorageState(Uri uri) {
        String state = Environment.getExternalStorageState();
        File dir = Environment.getExternalStorageDirectory();

        if (dir == null) {
            _externalStorageRoot = null;
        } else {
            _externalStorageRoot = dir.getAbsolutePath();
        }

        boolean lastTime = _externalStorageAvailable;
        // Storage is available when a root directory exists and the state is mounted or mounted
        // read-only.
        _externalStorageAvailable = _externalStorageRoot != null && (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
        log.info(String.format("external storage available: %s, root directory: %s, state: %s, path: %s",
                _externalStorageAvailable, _externalStorageRoot, state, uri));

        // Listeners are notified when availability flips or when the event path is one of the USB
        // mount paths, even if availability did not change.
        if (lastTime != _externalStorageAvailable || (uri != null && com.evvera.android.utils.StorageVolumeFinder.USB_MOUNT_PATHS.contains(uri.getPath())))
            fireRootContentChanged();
    }

	/**
	 * Remembers the delegate's latest result for one container and search text for cacheMillis, 60
	 * s by default; the regex and extractGroup are the delegate's.
	 */
	protected class CachedSearch extends SearchQuery {
		int cacheMillis;
		String cachedSearchText;
		List<DIDLObject> cachedResults;
		SearchQuery delegate;
		String cachedContainerId;

		public CachedSearch(SearchQuery query) {
			this(query, 60000);
		}

		public CachedSearch(SearchQuery query, int cacheMillis) {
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

			// A hit needs the same text and the same container id; sort criteria are not part of
			// the key.
			if (cachedResults != null && searchText.equals(cachedSearchText) && containerId.equals(cachedContainerId)) {
				return cachedResults;
			}

			// On a miss the delegate runs and its result replaces whatever was cached before.
			cachedResults = delegate.browseItems(containerId, searchText, orderBy);
			cachedSearchText = searchText;
			cachedContainerId = containerId;

			// Each miss starts a one-thread scheduler that calls invalidate after cacheMillis;
			// shutdown still lets the delayed task run, and it clears whatever is cached at that
			// time, even a newer result.
			ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(new com.google.android.gms.common.util.concurrent.NamedThreadFactory("CachedSearchQuery-invalidate"));
			scheduler.schedule(this::invalidate, cacheMillis, TimeUnit.MILLISECONDS);
			scheduler.shutdown();

			return cachedResults;
		}

		/**
		 * Clears the result, text and container together, so the next call always reaches the
		 * delegate.
		 */
		public synchronized void invalidate() {
			cachedResults = null;
			cachedSearchText = null;
			cachedContainerId = null;
		}
	}

	static interface TidalSearchCall {
		/**
		 * Lets doTidalSearch run one kind of TIDAL search against the registered root handler.
		 */
		List<DIDLObject> search2(TidalRootContainer rootContainer, String query) throws Exception;
	}

	static interface QobuzSearchCall {
		/**
		 * Lets doQobuzSearch run one kind of Qobuz search against the registered content provider.
		 */
		List<DIDLObject> search3(QobuzContentProvider contentProvider, String query) throws Exception;
	}

	protected class AlbumArtistSearch extends SearchQuery {
		public AlbumArtistSearch() throws PatternSyntaxException {
			// Claims (upnp:class = "object.container.album.musicAlbum" and upnp:artist contains
			// "X") and searches albums by artist X.
			super("\\(upnp:class = \"object.container.album.musicAlbum\" and upnp:artist contains \"(.*)\"\\)");
		}

		@Override
		public List<DIDLObject> browseItems(String containerId, String searchText, SortCriterion[] orderBy) throws Exception {

			// The artist column of the MediaStore albums table is matched with LIKE '%X%'.
			String selection = String.format("%s LIKE %s", AudioColumns.ARTIST, DatabaseUtils.sqlEscapeString("%" + searchText + "%"));

			List<DIDLObject> servicedItems = new AlbumsHandler("0", Audio.Albums.EXTERNAL_CONTENT_URI, selection).browse2(orderBy);

			List<DIDLObject> tidalServicedItems = doTidalSearch(searchText, new TidalSearchCall() {
				@Override
				public List<DIDLObject> search2(TidalRootContainer rootContainer, String query) throws Exception {
					// The two flags passed to searchAlbums differ between album searches: (false,
					// true) here, (false, false) for title containment and (true, false) for an
					// exact title.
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
			// Claims (upnp:class = "object.container.album.musicAlbum" and dc:title contains "X")
			// and matches album names containing X.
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

			// Cloud hits are kept only when they are containers whose title contains the text.
			List<CloudSearchResult> cloudSearchResults = doCloudSearch(searchText, new com.evvera.android.bubbleupnp.AppUtils.DIDLObjectFilter() {
				@Override
				public boolean accept(DIDLObject object, String filterText) {
					return object instanceof Container && substringTitleFilter.accept(object, filterText);
				}
			});

			return presentSearchResults(servicedItems, tidalServicedItems, qobuzServicedItems, cloudSearchResults);
		}
	}

	protected class ExactAlbumTitleSearch extends SearchQuery {


		public ExactAlbumTitleSearch() throws PatternSyntaxException {
			// Claims dc:title = "X" for albums and looks for album names equal to X.
			super("\\(upnp:class = \"object.container.album.musicAlbum\" and dc:title = \"(.*)\"\\)");
		}

		@Override
		public List<DIDLObject> browseItems(String containerId, String searchText, SortCriterion[] orderBy) throws Exception {

			// The selection is an equality, album='X', with X escaped by sqlEscapeString.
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

			List<CloudSearchResult> cloudSearchResults = doCloudSearch(searchText, new com.evvera.android.bubbleupnp.AppUtils.DIDLObjectFilter() {
				@Override
				public boolean accept(DIDLObject object, String filterText) {
					// Cloud folders must match the title exactly, ignoring case.
					return object instanceof Container && exactTitleFilter.accept(object, filterText);
				}
			});

			return presentSearchResults(servicedItems, tidalServicedItems, qobuzServicedItems, cloudSearchResults);
		}
	}

	protected class AudioArtistSearch extends SearchQuery {
		public AudioArtistSearch() {
			// The pattern has two groups, for dc:creator and upnp:artist, but extractGroup returns
			// only the first, so the creator text is what gets searched.
			super("\\(upnp:class derivedfrom \"object.item.audioItem\" and \\(dc:creator contains \"(.*)\" or upnp:artist contains \"(.*)\"\\)\\)");
		}

		@Override
		public List<DIDLObject> browseItems(String containerId, String searchText, SortCriterion[] orderBy) throws Exception {
			// Tracks are matched on the artist column with LIKE '%X%'.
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
			// Claims audio items whose dc:title contains X and matches track titles.
			super("\\(upnp:class derivedfrom \"object.item.audioItem\" and dc:title contains \"(.*)\"\\)");
		}

		@Override
		public List<DIDLObject> browseItems(String containerId, String searchText, SortCriterion[] orderBy) throws Exception {
			String selection = String.format("%s LIKE %s", AudioColumns.TITLE, DatabaseUtils.sqlEscapeString("%" + searchText + "%"));

			ContainerHandler browser = new AudioContainerHandler("0", Audio.Media.EXTERNAL_CONTENT_URI, selection);
			List<DIDLObject> servicedItems = browser.browse2(orderBy);

			List<DIDLObject> tidalServicedItems = doTidalSearch(searchText, TidalRootContainer::searchTracks2);

			List<DIDLObject> qobuzServicedItems = doQobuzSearch(searchText, QobuzContentProvider::searchTracks);

			List<CloudSearchResult> cloudSearchResults = doCloudSearch(searchText, new com.evvera.android.bubbleupnp.AppUtils.DIDLObjectFilter() {
				@Override
				public boolean accept(DIDLObject object, String filterText) {
					// Cloud hits are kept only when they are audio items whose title contains the
					// text.
					return object instanceof AudioItem && substringTitleFilter.accept(object, filterText);
				}
			});

			return presentSearchResults(servicedItems, tidalServicedItems, qobuzServicedItems, cloudSearchResults);
		}
	}

	protected class SonosContainerHandler extends ContainerHandler {

		public SonosContainerHandler() {
			// The root handler registered for "0"; id "1" gets a second instance with that id.
			super("0");
		}

		public SonosContainerHandler(String id) {
			super(id);
		}

        @Override
        public List<DIDLObject> browse2(SortCriterion[] orderby) throws Exception {       
	
	        List<DIDLObject> result = new ArrayList<>();

	        // Decides whether the Local and Cloud separators are shown.
	        boolean accessAllowed = isAccessAllowed();
	        
	        if (_externalStorageAvailable) {
		        // Bit 2048 is the Android library flag, covering the music, video and image
		        // entries.
		        if (BitFlags.isBitSet(_contentFlags, 2048)) {
		        	// Local requests need the per-type local preference; remote requests always
		        	// get the entry, and the remote preference is checked when it is browsed.
		        	if ((!AppSettings.isRemoteRequest() && AndroidLibraryPrefsActivity.isLocalMusicEnabled(_context)) || AppSettings.isRemoteRequest()) {
						// Music goes either straight into the root as separate menus or into a
						// single Music container handled by MusicRootBrowser.
						if (_isMusicFolderAtRoot) {
							addMusicContainers(result, containerId);
						} else {
							Container musicContainer = new Container(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.getPath(), containerId, BubbleUpnpApp.getInstance2().getString(R.string.music), null, CONTAINER_CLASS, null);
							addContainer(result, musicContainer, new MusicRootBrowser(musicContainer.getId()));
						}
					}
		        	if (!BubbleUpnpApp.getInstance2().isLegacyAndroid()) {
						if ((!AppSettings.isRemoteRequest() && AndroidLibraryPrefsActivity.isLocalVideoEnabled(_context)) || AppSettings.isRemoteRequest()) {
							Container videoContainer = new Container(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.getPath(), containerId, BubbleUpnpApp.getInstance2().getString(R.string.video), null, CONTAINER_CLASS, null);
							addRequiresReadExternaStoragePermissionMetadata(videoContainer);
							
							// The video container merges an [All videos] entry with the video
							// buckets, and refuses remote clients when remote video browsing is
							// disabled.
							MultiContainer multi = new MultiContainer(videoContainer.getId()) {
								@Override
								public List<DIDLObject> browse2(SortCriterion[] orderby) throws Exception {
									if (AppSettings.isRemoteRequest() && !MediaServerRemoteBrowsingPrefsActivity.isRemoteVideoEnabled(BubbleUpnpApp.getInstance2())) {
										return genRemoteBrowsingDisabledErrorMessageItem(containerId, R.string.video);
									}
									return super.browse2(orderby);
								}
							};
							
							multi.setSorted(false);
							// The [All videos] entry is added before the buckets handler.
							multi.addContainer2(new ContainerHandler(null) {
								@Override
								public List<DIDLObject> browse2(SortCriterion[] orderby) throws Exception {
									List<DIDLObject> result = new ArrayList<>();
									Container allVideos = new Container(containerId + "/all_videos", containerId, String.format("[%s]", BubbleUpnpApp.getInstance2().getString(R.string.all_videos)), null, CONTAINER_CLASS, null);
									addContainer(result, allVideos, new FolderHandler(allVideos.getId()));
									return result;
								}
							});
							multi.addContainer2(new BucketsHandler(null, MediaStore.Video.Media.EXTERNAL_CONTENT_URI));
							addContainer(result, videoContainer, multi);
						}
						if ((!AppSettings.isRemoteRequest() && AndroidLibraryPrefsActivity.isLocalImageEnabled(_context)) || AppSettings.isRemoteRequest()) {
							Container imageContainer = new Container(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPath(), containerId, BubbleUpnpApp.getInstance2().getString(R.string.images), null, CONTAINER_CLASS, null);
							addRequiresReadExternaStoragePermissionMetadata(imageContainer);
							// The images entry lists image buckets, and ImageBucketsHandler
							// applies the remote image preference itself.
							addContainer(result, imageContainer, new ImageBucketsHandler(imageContainer.getId(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
						}
					}
		        } 
		        
				// Bit 8 is the filesystem flag; restricted requests never see storage folders.
				if (!AppSettings.isRestrictedRequest() && BitFlags.isBitSet(_contentFlags, 8)) {
					// The internal storage folder is offered by path only when scoped storage is
					// not used.
					if (!com.evvera.android.bubbleupnp.AppUtils.isScopedStorageUsed()) {
						Container internalStorageFolder = new StorageFolder(_externalStorageRoot, containerId, BubbleUpnpApp.getInstance2().getString(R.string.internal_storage), null, null, null);
						addRequiresReadExternaStoragePermissionMetadata(internalStorageFolder);
						addContainer(result, internalStorageFolder, new FolderDirectoryContainer(ContentDirectoryServiceImpl.this, internalStorageFolder.getId()));
					}

	                StorageManager storageManager = (StorageManager) BubbleUpnpApp.getInstance2().getSystemService(Context.STORAGE_SERVICE);

		            // Before Nougat the root offers the external SD card path and the first USB
		            // mount path that is readable and not empty; the loop stops after that one.
		            if (!AppUtils.isNougatOrLater()) {
		                String sdcardPath = AppUtils.getExternalSdCardPath(_context);
		                
		                if (sdcardPath != null) {
		                	Container sdcardFolder = new StorageFolder(sdcardPath + "/", containerId, BubbleUpnpApp.getInstance2().getString(R.string.external_sd_card), null, null, null);
		                	addRequiresReadExternaStoragePermissionMetadata(sdcardFolder);
		                	addContainer(result, sdcardFolder, new FolderDirectoryContainer(ContentDirectoryServiceImpl.this, sdcardFolder.getId()));
		                }
		                
		                for (String usbPath : StorageVolumeFinder.USB_MOUNT_PATHS) {
		                	File usbFile = new File(usbPath);

		                	if (usbFile.isDirectory() && usbFile.canRead()) {
	                			File files[] = usbFile.listFiles();
		                		if (files != null && files.length > 0) {
		                			String usbStorageDescription = null;
		                			try {
			                			// When getStorageVolume is missing at run time, the
			                			// NoSuchMethodError is caught and the generic USB label is
			                			// used.
			                			if (AppUtils.isMarshmallowOrLater() && storageManager != null) {
			        	                	StorageVolume storageVolume = storageManager.getStorageVolume(usbFile);
			        	                	if (storageVolume != null) {
			        	                		usbStorageDescription = storageVolume.getDescription(BubbleUpnpApp.getInstance2());
			        	                	}
			        	                }
		                			} catch (NoSuchMethodError ignored) {}

		                			if (usbStorageDescription == null)  {
		                				usbStorageDescription = BubbleUpnpApp.getInstance2().getString(R.string.usb_storage);
		                			}

		    			            Container usbStorageFolder = new StorageFolder(usbPath, containerId, usbStorageDescription,
		    			            		null, null, null);
		    			            addContainer(result, usbStorageFolder, new FolderDirectoryContainer(ContentDirectoryServiceImpl.this, usbStorageFolder.getId()));
		    			            break;
		                		}
		                	}
		                }
		                
		            } else {
		                if (storageManager != null) {
		                	List<StorageVolume> mountedVolumes = new ArrayList<>();

		                    // With scoped storage every volume is offered by id: the primary
		                    // volume plus removable volumes that have a UUID and are mounted.
		                    if (com.evvera.android.bubbleupnp.AppUtils.isScopedStorageUsed()) {
								for (StorageVolume volume : storageManager.getStorageVolumes()) {
									// Non-primary volumes are skipped unless removable, with a
									// UUID and mounted.
									if (!volume.isPrimary() && (!volume.isRemovable() || volume.getUuid() == null || !Environment.MEDIA_MOUNTED.equals(volume.getState()))) {
										continue;
									}

									String uuid;
									String description;

									if (volume.isPrimary()) {
										// fixed id standing for the primary storage volume
										uuid = "931f99ae-6b6c-4b8d-88d7-344a5ad84a0f";
										// The primary volume is labelled as internal storage.
										description = BubbleUpnpApp.getInstance2().getString(R.string.internal_storage);
									} else {
										uuid = volume.getUuid();
										description = volume.getDescription(BubbleUpnpApp.getInstance2());
									}

									Container document = new StorageFolder(uuid, containerId, description, null, null, null);
									addContainer(result, document, new FolderDirectoryContainer(ContentDirectoryServiceImpl.this, document.getId()));
								}
							} else {
								// Without scoped storage each external storage directory is
								// offered by path, and its StorageVolume is remembered.
								for (String path : AppUtils.getExternalStorageDirs(_context)) {
									StorageVolume volume = storageManager.getStorageVolume(new File(path));

									String description;
									if (volume == null) {
										description = BubbleUpnpApp.getInstance2().getString(R.string.unknown);
									} else {
										description = volume.getDescription(_context);
										mountedVolumes.add(volume);
									}

									Container filesystem = new StorageFolder(path + "/", containerId, description, null, null, null);
									addRequiresReadExternaStoragePermissionMetadata(filesystem);
									addContainer(result, filesystem, new FolderDirectoryContainer(ContentDirectoryServiceImpl.this, filesystem.getId()));
								}

								// Mounted removable volumes with a UUID that matched no path above
								// are added by UUID.
								for (StorageVolume volume : storageManager.getStorageVolumes()) {
									if (volume.getUuid() == null) {
										continue;
									}
									if (volume.isRemovable() && !volume.isPrimary() && Environment.MEDIA_MOUNTED.equals(volume.getState()) && !mountedVolumes.contains(volume)) {
										Container document = new StorageFolder(volume.getUuid(), containerId, volume.getDescription(BubbleUpnpApp.getInstance2()), null, null, null);
										addContainer(result, document, new FolderDirectoryContainer(ContentDirectoryServiceImpl.this, document.getId()));
									}
								}
							}
		                }			                
		            }   	                	
				}

				// Bits 16 and 32 enable the two custom mount points configured in the filesystem
				// preferences.
				if (!AppSettings.isRestrictedRequest() && BitFlags.isBitSet(_contentFlags, 16)) {
					addStorageFolder(result, "custom_mount_point1",
					   "custom_mount_point1_display_title");
				}		

				if (!AppSettings.isRestrictedRequest() && BitFlags.isBitSet(_contentFlags, 32)) {
					addStorageFolder(result, "custom_mount_point2",
					   "custom_mount_point2_display_title");
				}		
				
				// Audio Cast appears only for remote requests that are neither restricted nor from
				// the local device, and only where the feature is supported.
				if (BitFlags.isBitSet(_contentFlags, 4096) && !AppSettings.isRestrictedRequest() && !AppSettings.isLocalDeviceRequest() && AppSettings.isRemoteRequest() && AudioCastPrefsActivity.isAudioCastSupported()) {
					Container audioCastFolder = new Container("audio_cast_folder", containerId, _context.getString(R.string.audio_cast), null, CONTAINER_CLASS, null);
					addContainer(result, audioCastFolder, new AudioCastDirectory(audioCastFolder.getId(), ContentDirectoryServiceImpl.this));
				}

				// Saved playlists appear only for non-restricted remote requests when the library
				// preference enables them.
				if ((!AppSettings.isRestrictedRequest() && AppSettings.isRemoteRequest()) && LibraryPrefsActivity.isShowSavedPlaylists()) {
					Container playlistsFolder = new Container("saved_playlists", containerId, _context.getString(R.string.saved_playlists), null, CONTAINER_CLASS, null);
					addContainer(result, playlistsFolder, new PlaylistsHandler(playlistsFolder.getId()));
				}					
				
				// The Local separator is put first only when the request passes isAccessAllowed
				// and something local was added.
				if (accessAllowed && !result.isEmpty()) {
					result.add(0, new SeparatorContainer(containerId, BubbleUpnpApp.getInstance2().getString(R.string.local)));
				}
				
				// Each cloud source needs its flag bit and an unrestricted request; Google Drive
				// also needs Play services or no need for them, and Google Photos needs Play
				// services and a non-legacy build.
				boolean dropboxEnabled = !AppSettings.isRestrictedRequest() && BitFlags.isBitSet(_contentFlags, 256);
				boolean gDriveEnabled = !AppSettings.isRestrictedRequest() && BitFlags.isBitSet(_contentFlags, 512) && com.evvera.android.bubbleupnp.AppUtils.isGmsOrNotNeeded();
				boolean gphotosEnabled = !BubbleUpnpApp.getInstance2().isLegacyAndroid() && !AppSettings.isRestrictedRequest() && BitFlags.isBitSet(_contentFlags, 8192) && com.evvera.android.bubbleupnp.AppUtils.isGmsAvailable();
				boolean onedriveEnabled = !AppSettings.isRestrictedRequest() && BitFlags.isBitSet(_contentFlags, 1024);
				boolean boxEnabled = !AppSettings.isRestrictedRequest() && BitFlags.isBitSet(_contentFlags, 16384);
				// TIDAL and Qobuz are offered to local, trusted or local-device requests only,
				// when their flag bits are set.
				boolean tidalEnabled = (!AppSettings.isRemoteRequest() || AppSettings.isTrustedRequest() || AppSettings.isLocalDeviceRequest()) && BitFlags.isBitSet(_contentFlags, 32768);
				boolean qobuzEnabled = (!AppSettings.isRemoteRequest() || AppSettings.isTrustedRequest() || AppSettings.isLocalDeviceRequest()) && BitFlags.isBitSet(_contentFlags, 65536);

				// The Cloud separator is added whenever access is allowed, even if no cloud source
				// follows it.
				if (accessAllowed) {
					result.add(new SeparatorContainer(containerId, BubbleUpnpApp.getInstance2().getString(R.string.cloud)));
				}
				
				if (qobuzEnabled) {
					Container qobuzContainer = new Container("qobuz", containerId, BubbleUpnpApp.getInstance2().getString(R.string.qobuz), null, CONTAINER_CLASS, null);
					// Each source shows its drawable as art, served through the /drawable path.
					addObjectAlbumArtProperty(qobuzContainer, "qobuz2", DLNAProfiles.JPEG_TN);
					addContainer(result, qobuzContainer, new QobuzContentProvider(ContentDirectoryServiceImpl.this));
				}

				if (tidalEnabled) {
					Container tidalContainer = new Container("tidal", containerId, BubbleUpnpApp.getInstance2().getString(R.string.tidal), null, CONTAINER_CLASS, null);
					addObjectAlbumArtProperty(tidalContainer, "tidal", DLNAProfiles.PNG_TN);
					addContainer(result, tidalContainer, new TidalRootContainer(ContentDirectoryServiceImpl.this));
				}
				
				if (gDriveEnabled) {
					ContainerHandler rootHandler = new GoogleDriveDirectory("gdrive://root", ContentDirectoryServiceImpl.this);
					Container gdriveContainer = new Container(rootHandler.getId2(), containerId, BubbleUpnpApp.getInstance2().getString(R.string.google_drive), null, CONTAINER_CLASS, null);
					addObjectAlbumArtProperty(gdriveContainer, "gdrive", DLNAProfiles.PNG_TN);
					addContainer(result, gdriveContainer, rootHandler);
				}

				if (gphotosEnabled) {
					Container gphotosContainer = new Container("gphotos://", containerId, _context.getString(R.string.google_photos), null, CONTAINER_CLASS, null);
					addObjectAlbumArtProperty(gphotosContainer, "gphotos", DLNAProfiles.PNG_TN);
					addContainer(result, gphotosContainer, new GooglePhotosDirectory(ContentDirectoryServiceImpl.this));
				}

				if (dropboxEnabled) {
					ContainerHandler rootHandler = new DropboxFolderContainer("db://", ContentDirectoryServiceImpl.this);
					Container dboxContainer = new Container(rootHandler.getId2(), containerId, BubbleUpnpApp.getInstance2().getString(R.string.dropbox), null, CONTAINER_CLASS, null);
					addObjectAlbumArtProperty(dboxContainer, "dropbox", DLNAProfiles.PNG_TN);
					addContainer(result, dboxContainer, rootHandler);
				}

				if (boxEnabled) {
					ContainerHandler rootHandler = new BoxDirectory("box://0", ContentDirectoryServiceImpl.this);
					Container boxContainer = new Container(rootHandler.getId2(), containerId, BubbleUpnpApp.getInstance2().getString(R.string.box), null, CONTAINER_CLASS, null);
					addObjectAlbumArtProperty(boxContainer, "box", DLNAProfiles.PNG_TN);
					addContainer(result, boxContainer, rootHandler);
				}
				
				if (onedriveEnabled) {
					ContainerHandler rootHandler = new OneDriveDirectory("skydrive://", ContentDirectoryServiceImpl.this);
					Container onedriveContainer = new Container(rootHandler.getId2(), containerId, _context.getString(R.string.onedrive), null, CONTAINER_CLASS, null);
					addObjectAlbumArtProperty(onedriveContainer, "onedrive", DLNAProfiles.PNG_TN);
					addContainer(result, onedriveContainer, rootHandler);
				}
							
	            // With every flag cleared, a no-content error item is appended after everything
	            // else.
	            if (_contentFlags == 0) {
	                result.addAll(genErrorMessageItem(containerId, _context.getString(R.string.no_content)));
	            }
				
	        } else {
	        	if (!AppSettings.isRestrictedRequest() && BitFlags.isBitSet(_contentFlags, 16)) {
					addStorageFolder(result, "custom_mount_point1",
					   "custom_mount_point1_display_title");
				}		

				if (!AppSettings.isRestrictedRequest() && BitFlags.isBitSet(_contentFlags, 32)) {
					addStorageFolder(result, "custom_mount_point2",
					   "custom_mount_point2_display_title");
				}		
				
				// Without storage and without custom mount points, a single audio item with id "1"
				// shows the storage error and a warning icon.
				if (result.isEmpty()) {
					AudioItem errorItemInfo = new AudioItem("1", containerId, _context.getString(R.string.external_storage_not_accessible), null);
					addObjectAlbumArtPropertyWarningIcon(errorItemInfo);
		            result.add(errorItemInfo);	        		
	        	}
	        }
	        
	        return result;
		}

		private void addStorageFolder(List<DIDLObject> servicedItems, String pref, String pathSelectorPref) {

			// An empty preference adds nothing.
			String id = FilesystemPrefsActivity.getStringPref(pref);

			if(id.length() == 0)
				return;

			// The preference value, a path or a tree uri, becomes the folder's id.
			final StorageFolder storageFolder = new StorageFolder(id, containerId, FilesystemPrefsActivity.getMountPointDisplayTitle(pathSelectorPref), null, null, null);

			ContentDirectoryServiceImpl.this.addRequiresReadExternaStoragePermissionMetadata(storageFolder);

			final Uri uri = Uri.parse(id);

			// Tree uris get a document-based handler and plain paths a filesystem handler.
			ContainerHandler handler = FileUtils.isContentUri(uri)?
				new LocalFolderContainer(ContentDirectoryServiceImpl.this, storageFolder.getId(), androidx.documentfile.provider.DocumentFile.fromTreeUri(BubbleUPnPBaseApplication.getInstance2(), uri)): new FolderDirectoryContainer(ContentDirectoryServiceImpl.this, storageFolder.getId());

			ContentDirectoryServiceImpl.this.addContainer(servicedItems, storageFolder, handler);
		}
	}

	static class SeparatorContainer extends Container {
		public SeparatorContainer(String parentId, String title)
		{
			// Parent "0" and title "Local" give "separator/0/local"; no handler is registered for
			// these ids, so browsing one fails with NO_SUCH_OBJECT.
			super("separator/" + parentId + "/" + title.toLowerCase(Locale.US), parentId, title, null, CONTAINER_CLASS, null);
		}
	}
	
	protected class MusicRootBrowser extends ContainerHandler {
		MusicRootBrowser(String containerId) {
			super(containerId);
		}
		
		@Override
		public List<DIDLObject> browse2(SortCriterion[] orderby) throws Exception {
			// Remote clients get an error item when remote music browsing is disabled; otherwise
			// the same music menu addMusicContainers builds for the root.
			if (AppSettings.isRemoteRequest() && !MediaServerRemoteBrowsingPrefsActivity.isRemoteMusicEnabled(BubbleUpnpApp.getInstance2())) {
				return genRemoteBrowsingDisabledErrorMessageItem(containerId, R.string.music);
			}

			List<DIDLObject> result = new ArrayList<>();
			addMusicContainers(result, containerId);
			return result;
		}
	}

    protected abstract class AudioCursorHandler extends ContainerHandler {
        public AudioCursorHandler(String containerId) {
            super(containerId);
        }

        /**
         * Supplies the cursor, which must use the column positions of mediaItemProjection.
         */
        protected abstract Cursor queryCursor();

        /**
         * Turns each cursor row into a MusicTrack: it skips non-music rows, missing files and
         * unknown mime types, and adds album art, date, track number, composer and optional folder
         * path.
         */
        @Override
        public List<DIDLObject> browse2(SortCriterion[] orderby) throws Exception {
            List<DIDLObject> res = checkReadExternalStoragePerm(this);
            if (res != null)
                return res;

            Cursor cursor = queryCursor();

            AppUtils.checkCursorNotNull(cursor);

            try {
                res = new ArrayList<DIDLObject>();
                // The id sits at column 0 in both audio projections.
                int idColumn = 0;
                int artistColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                int albumColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
                int durationColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
                int albumIdColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
                int trackColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TRACK);
                int yearColumn = cursor.getColumnIndex(MediaStore.Audio.Media.YEAR);
                int composerColumn = cursor.getColumnIndex(MediaStore.Audio.Media.COMPOSER);
                int pathColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                int isMusicColumn = cursor.getColumnIndex(MediaStore.Audio.Media.IS_MUSIC);

                // Only same-device requests get the WMPNSS folderPath metadata.
                boolean addPathMetadata = org.jupnp.protocol.sync.ReceivingActionContext.isSameDeviceRequest();

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {

                    org.jupnp.protocol.sync.ReceivingActionContext.throwIfRequestCancelled();

                    // Rows flagged as not music are skipped.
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

                    // The provider's mime is normalised first, and the file extension is used when
                    // it is missing.
                    String mimeType = getCursorMimeType(path, cursor);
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

                    // The stream URL is built from the audio media uri, the row id and the file's
                    // extension, whatever uri the cursor came from.
                    String url = makeStreamUrl(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id, path);

                    DLNAProtocolInfo pInfo;
                    try {
                        // A mime type without DLNA protocol info skips the row.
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

                    // Track ids are "<container id>/<row id>", parented to this container.
                    MusicTrack musicTrack = new MusicTrack(
                            containerId + "/" + id,
                            containerId,
                            name,
                            artist,
                            album,
                            new PersonWithRole(artist),
                            itemRes);

                    // Album art points at the album id, which getResource serves from the album
                    // art lookup.
                    addObjectAlbumArtProperty(musicTrack, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, albumId);

                    MediaItemMetadata.addDate(musicTrack, year);
                    MediaItemMetadata.addOriginalTrackNumber(musicTrack, trackNum);

                    // The composer is added as an additional upnp:artist with role Composer.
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
                cursor.close();
            }
            return res;
        }
    }

    /**
     * Lists one album's tracks: the provider orders by TRACK, then the list is re-sorted with
     * trackNumberComparator.
     */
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
            // The query uses ALBUM_ID equality with the numeric id, so no escaping is needed.
            return _contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mediaItemProjection, MediaStore.Audio.Media.ALBUM_ID + "=" + albumId, null, MediaStore.Audio.Media.TRACK + " ASC");
        }

        @Override
        public List<DIDLObject> browse2(SortCriterion[] orderby) throws Exception {
            List<DIDLObject> res = checkReadExternalStoragePerm(this);
            if (res != null)
                return res;

            // The same permission check also runs inside super.browse2.
            List<DIDLObject> items = super.browse2(orderby);

            if (items.size() > 0) {
                Collections.sort(items, MediaItemMetadata.trackNumberComparator);
                MusicTrack firstTrack = (MusicTrack) items.get(0);

                // An AlbumArtist credit on the first track, if non-empty, replaces the album
                // artist given to the constructor; with several, the last one wins.
                for (PersonWithRole artist : firstTrack.getArtists()) {
                    if ("AlbumArtist".equals(artist.getRole()) && !StringUtils.isEmpty(artist.getName()))
                        albumArtist = artist.getName();
                }
            }

            // apply the same album artist to every track of the album
            if (albumArtist != null) {
                // Same-device requests also get a WMPNSS artistAlbumArtist desc on each track.
                boolean addDescMeta = org.jupnp.protocol.sync.ReceivingActionContext.isSameDeviceRequest();
                for (DIDLObject didlObject : items) {
                    boolean albumArtistSet = false;

                    for (DIDLObject.Property property : didlObject.getProperties(DIDLObject.Property.UPNP.ARTIST.class)) {

                        // An existing AlbumArtist credit is overwritten; otherwise a new one is
                        // added, so each track ends with one album artist value.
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

    /**
     * Lists MediaStore videos from a uri with an optional selection; rows without a valid file,
     * mime type or title are skipped, subtitles and thumbnails are attached, and the result is
     * sorted by title.
     */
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
         * The selection form keeps the video collection uri.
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
                    if (mimeType == null) {
                        cursor.moveToNext();
                        continue;
                    }

                    long id = cursor.getLong(0);
                    String name = getCursorTitle(cursor);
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

                    // Each video looks for a matching subtitle file next to it.
                    addVideoItemSubtitle(videoItem, new File(path));
                    // The thumbnail URL points at the video thumbnails path with the row id.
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

    class PlaylistItemsContainerHandler extends ContainerHandler {
        String playlistName;

        PlaylistItemsContainerHandler(String containerId, String playlistName) {
            super(containerId);
            this.playlistName = playlistName;
        }

        @Override
        public List<DIDLObject> browse2(SortCriterion[] orderby) throws Exception {
            // Without the licensed flag the playlist is replaced by a single message item.
            if (!_isFSL)
                return genReqLicensedVersionItem(containerId);

            DIDLLite didlLite = new DIDLLite();
            // Loads the named playlist from the app's storage; null means it could not be loaded
            // and the browse fails with a localised message.
            List<DIDLItem> playlistObjects = PlaylistUtils.loadPlaylist(_context.getControlPoint().getRegistry(), playlistName);
            if (playlistObjects == null)
                throw new Exception(BubbleUpnpApp.getInstance2().getString(R.string.cannot_load_playlist));

            List<DIDLItem> filteredItems = new ArrayList<DIDLItem>();
            for (DIDLItem item : playlistObjects) {

                // Qobuz and Tidal items are not served to remote clients
                if (org.jupnp.protocol.sync.ReceivingActionContext.isRemoteRequest() && (QobuzContentProvider.isQobuzObject(item) || TidalRootContainer.isTidalObject(item)))
                    continue;

                filteredItems.add(item);

                // Each kept item's URLs are rewritten to this server's local address and port;
                // this modifies the loaded items.
                DlnaProtocols.replaceHostPort(item, _mediaServer.getLocalAddress(), _mediaServer.getPort());

            }

            didlLite.addAll(filteredItems);

            // The items are serialised as DIDL-Lite and parsed back with jupnp's parser to get
            // jupnp objects; only items are returned, so any containers in the playlist are
            // dropped.
            return (List<DIDLObject>) (List) new org.jupnp.support.contentdirectory.DIDLParser().parse(didlLite.serialize(null)).getItems();
        }
    }


    /**
     * Lists albums from an albums uri, optionally narrowed by a selection; each album registers an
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

        private boolean hasDifferentArtistSongs(long album_id, int numSongs, String artist) throws Exception {
            // Counts the album's tracks by the given artist: 3 of 12 gives true, 12 of 12 or 0
            // gives false, so only a mixed album reports true.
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

            List<DIDLObject> albums = checkReadExternalStoragePerm(this);
            if (albums != null)
                return albums;

            String[] projection;

            // album_artist is requested only when the probe found it and the plain albums table is
            // queried; artist album uris use the shorter projection.
            if (_isAlbumArtistColumnSupported && contentUri.equals(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI)) {

                // From Q the album id is read from ALBUM_ID, earlier from _ID; either way it is
                // column 0.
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

            // Ordered by album name by the provider, then re-sorted with the title collator.
            Cursor cur = _contentResolver.query(contentUri, projection, selection, null, MediaStore.Audio.Media.ALBUM);

            AppUtils.checkCursorNotNull(cur);

            try {
                albums = new ArrayList<DIDLObject>();

                int albumNameColumnIndex = cur.getColumnIndex(MediaStore.Audio.Media.ALBUM);
                int artistNameColumnIndex = cur.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                int albumArtistColumnIndex = cur.getColumnIndex(MediaStore.Audio.Media.ALBUM_ARTIST);
                int minyearColumnIndex = cur.getColumnIndex(MediaStore.Audio.Albums.FIRST_YEAR);
                int numSongsColumnIndex = cur.getColumnIndex(MediaStore.Audio.Albums.NUMBER_OF_SONGS);

                cur.moveToFirst();

                while (!cur.isAfterLast()) {

                    org.jupnp.protocol.sync.ReceivingActionContext.throwIfRequestCancelled();

                    long albumId = cur.getLong(0);
                    String albumName = cur.getString(albumNameColumnIndex);
                    String artist = cur.getString(artistNameColumnIndex);

                    // Empty album names and artists are replaced with localised "Unknown" labels.
                    if (StringUtils.isEmpty(albumName)) {
                        log.warning("empty album name in db replaced by 'Unknown album'");
                        albumName = BubbleUpnpApp.getInstance().getString(R.string.unknown_album);
                    }

                    if (StringUtils.isEmpty(artist)) {
                        log.warning("empty artist in db replaced by 'Unknown artist'");
                        artist = BubbleUpnpApp.getInstance().getString(R.string.unknown_artist);
                    }

                    // A missing column gives an index of -1, in which case no album artist is
                    // read.
                    String albumArtist = albumArtistColumnIndex >= 0 ? cur.getString(albumArtistColumnIndex) : null;

                    String minyear = cur.getString(minyearColumnIndex);
                    int numSongs = cur.getInt(numSongsColumnIndex);

                    if (albumArtist == null) {
                        // no album artist: albums mixing several artists are credited to various artists
                        if (variousArtists && hasDifferentArtistSongs(albumId, numSongs, artist)) {
                            // Mixed albums in various-artists mode are credited to the localised
                            // "Various artists" label.
                            albumArtist = BubbleUpnpApp.getInstance().getString(R.string.various_artists);
                        } else
                            albumArtist = artist;
                    }

                    // in various artists mode only albums credited to someone else than the track artist are kept
                    if (variousArtists && artist.equals(albumArtist)) {
                        // In various-artists mode albums whose album artist equals the track
                        // artist are skipped.
                        cur.moveToNext();
                        continue;
                    }

                    // The album id is always "<albums path>/<albumId>", such as
                    // "/external/audio/albums/12", whatever this handler's own id, so browse can
                    // rebuild it from the prefix.
                    String _containerId = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI.getPath() + "/" + albumId;

                    MusicAlbum album = new MusicAlbum(
                            _containerId,
                            containerId,
                            albumName,
                            albumArtist,
                            numSongs == 0 ? null : numSongs);

                    // An empty album artist leaves the album without artist credits.
                    if (StringUtils.isNotEmpty(albumArtist))
                        album.setArtists(new PersonWithRole[]{new PersonWithRole(albumArtist, "AlbumArtist")});

                    MediaItemMetadata.addDate(album, minyear);

                    addObjectAlbumArtProperty(album, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, albumId);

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


    /**
     * Lists the videos of one bucket by BUCKET_ID, ordered by title and then re-sorted with the
     * title collator.
     */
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

                // Only same-device requests get the WMPNSS folderPath metadata.
                boolean addPath = org.jupnp.protocol.sync.ReceivingActionContext.isSameDeviceRequest();

                cur.moveToFirst();
                while (!cur.isAfterLast()) {

                    org.jupnp.protocol.sync.ReceivingActionContext.throwIfRequestCancelled();

                    String path = cur.getString(dataColumnIndex);

                    if (!isValidFilename(path)) {
                        cur.moveToNext();
                        continue;
                    }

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
                    // Size is read straight from its column, so a zero size stays 0 rather than
                    // becoming null as getCursorSize would make it.
                    Long size = cur.getLong(sizeColumnIndex);

                    DLNAProtocolInfo protocolInfo;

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

                    VideoItem videoItem = new VideoItem(
                            containerId + "/" + videoId,
                            containerId,
                            title,
                            artist,
                            new Res(protocolInfo, size, duration, null, streamUrl));

                    addObjectAlbumArtProperty(videoItem, MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, videoId);
                    if (addPath)
                        addMSFolderPathMetadata(videoItem, path);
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


    /**
     * Works in two modes: with a bucket name it lists that bucket by date taken; without one it
     * lists every row of its uri, naming the album after the first row's bucket.
     */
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

            // A null bucket name selects the uri mode, used for a single-row media uri or the
            // whole collection.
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

                String albumName = bucketName;
                if (albumName == null && !cur.isAfterLast()) {
                    int bucketNameColumnIndex = cur.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
                    albumName = cur.getString(bucketNameColumnIndex);

                    // A first row without a bucket name gets the localised "Unknown" label.
                    if (albumName == null)
                        albumName = BubbleUpnpApp.getInstance().getString(R.string.unknown);
                }

                while (!cur.isAfterLast()) {
                    org.jupnp.protocol.sync.ReceivingActionContext.throwIfRequestCancelled();

                    String title = getCursorTitle(cur);
                    // No path is passed, so the extension-based audio/mpeg correction never
                    // applies to images; rows without a mime type are skipped.
                    String mime_type = getCursorMimeType(null, cur);
                    if (mime_type != null) {
                        long imageId = cur.getLong(0);
                        Long size = getCursorSize(cur);
                        String path = cur.getString(dataColumnIndex);

                        if (!isValidFilename(path)) {
                            cur.moveToNext();
                            continue;
                        }

                        // The stream URL is built on the images media path whatever uri was
                        // queried.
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
                                albumName,
                                new Res(protocolInfo, size, null, null, streamUrl)
                        );

                        // The thumbnail points at the images thumbnails path with the image id.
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
     * Lists one container per distinct bucket name of a media uri; two folders with the same name
     * appear once, under the first row's bucket id.
     */
    protected class BucketsHandler extends ContainerHandler {

        Uri contentUri;

        public BucketsHandler(String containerId, Uri contentUri) {
            super(containerId);
            this.contentUri = contentUri;
        }

        /**
         * Hook letting subclasses hide buckets; the base accepts all.
         */
        protected boolean isSelectable(String bucketName) throws Exception {
            return true;
        }

        @Override
        public List<DIDLObject> browse2(SortCriterion[] orderby) throws Exception {

            List<DIDLObject> buckets = checkReadExternalStoragePerm(this);
            if (buckets != null)
                return buckets;

            // Columns: 0 row id, 1 bucket display name, 2 bucket id; the data column is found by
            // name.
            String[] projection = new String[]{MediaStore.Audio.Media._ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.BUCKET_ID, MediaStore.Audio.Media.DATA};
            Cursor cur = _contentResolver.query(contentUri, projection, null, null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " ASC");

            AppUtils.checkCursorNotNull(cur);

            int dataColumnIndex = cur.getColumnIndex(MediaStore.Audio.Media.DATA);

            try {
                buckets = new ArrayList<DIDLObject>();

                Set<String> bucketNames = new HashSet<String>();
                // Clients recognised by isXbox360Request see buckets with the StorageFolder class.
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
                        bucketNames.add(bucketName);

                        if (isSelectable(bucketName)) {
                            // The first row of each bucket provides its cover thumbnail and its
                            // bucket id.
                            long albumId = cur.getLong(0);
                            long bucketId = cur.getLong(2);

                            Container bucketContainer = null;

                            // Image buckets become PhotoAlbum containers and video buckets plain
                            // containers.
                            if (contentUri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI))
                                bucketContainer = new PhotoAlbum(containerId + "/" + bucketId, containerId, bucketName, null, null);
                            else
                                bucketContainer = new Container(containerId + "/" + bucketId, containerId, bucketName, null, CONTAINER_CLASS, null);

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

                            // Each bucket id "<container>/<bucketId>" is registered with a handler
                            // listing its images or videos.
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

            // The same permission check also runs inside super.browse2.
            List<DIDLObject> buckets = checkReadExternalStoragePerm(this);
            if (buckets != null)
                return buckets;

            return super.browse2(orderby);
        }

        @Override
        protected boolean isSelectable(String bucketName) throws Exception {
            // buckets whose folder holds audio files are left out
            String where = String.format("%s LIKE %s", MediaStore.Audio.Media.DATA, DatabaseUtils.sqlEscapeString("%/" + bucketName + "/%"));
            // Bucket "Camera" gives DATA LIKE '%/Camera/%', so any audio file under a folder of
            // that name excludes the bucket.
            Cursor cur = _contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media.DATA}, where,
                    null, null);

            AppUtils.checkCursorNotNull(cur);
            boolean selectable = cur.getCount() == 0;
            cur.close();

            return selectable;
        }
    }

    //---------------------------------------------------------------------

    protected abstract class AbstractMediaQueryBrowser extends ContainerHandler {

        /**
         * Class stored on each child container and the column used for its title and ordering.
         */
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

        /**
         * Lists one container per row with a non-empty name, with ids "<container>/<row id>" and
         * handlers from createChildBrowser; the result is sorted with the title collator.
         */
        @Override
        public List<DIDLObject> browse2(SortCriterion[] orderBy) throws Exception {

            List<DIDLObject> staticItems = checkReadExternalStoragePerm(this);
            if (staticItems != null) {
                return staticItems;
            } else {

                String[] audioProjection = new String[] {
                        MediaStore.Audio.Media._ID, nameColumn
                };
                Cursor cursor = _contentResolver.query(contentUri, audioProjection,
                        selection, null, nameColumn + " ASC");
                AppUtils.checkCursorNotNull(cursor);
                try {
                    List<DIDLObject> result = new ArrayList<DIDLObject>();
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        // Checks for cancellation on each row.
                        AppSettings.checkCancelled();

                        long id = cursor.getLong(0);
                        String name = cursor.getString(1);
                        if (!StringUtils.isEmpty(name)) {
                            Container item = new Container();
                            item.setId(containerId + "/" + id);
                            item.setSearchable(false);
                            item.setParentID(containerId);
                            item.setTitle(name);
                            item.setClazz(containerClass);

                            addContainer(result, item, createChildBrowser(item, id));
                        }
                        cursor.moveToNext();
                    }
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

    protected class AlbumContainerHandler extends AbstractMediaQueryBrowser {

        /**
         * Nothing here sets it to false, so each artist's album list starts with an [All tracks]
         * entry.
         */
        boolean addAllTracks = true;

        AlbumContainerHandler(String id, String selection) {
            // Queries the MediaStore Artists table, titling containers from its "artist" column.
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
            
            // The child lists the artist's albums from that artist's albums uri.
            final Uri uri = MediaStore.Audio.Artists.Albums.getContentUri("external", id);
            
            return new AlbumsHandler(parentItem.getId(), uri) {
                @Override
                public List<DIDLObject> browse2(SortCriterion[] orderBy) throws Exception {
                    List<DIDLObject> result = new ArrayList<>();

                    if (AlbumContainerHandler.this.addAllTracks) {
                        Container allMusicItem = new Container();
                        allMusicItem.setId(containerId + "/all");
                        allMusicItem.setSearchable(false);
                        allMusicItem.setParentID(containerId);
                        allMusicItem.setTitle(String.format("[%s]", BubbleUpnpApp.getInstance2().getString(R.string.all_tracks)));
                        allMusicItem.setClazz(CONTAINER_CLASS);
    
                        // [All tracks] selects the artist's tracks by ARTIST_ID, for example
                        // artist_id='17'.
                        addContainer(result, allMusicItem, new AudioContainerHandler(allMusicItem.getId(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.AudioColumns.ARTIST_ID + "='" + id + "'"));
                    }
                    result.addAll(super.browse2(orderBy));
                    return result;
                }

            };
        }

    }

    //---------------------------------------------------------------------

    protected class GenresBrowser extends AbstractMediaQueryBrowser {

        /**
         * Lists MediaStore genres; a genre name shared by several rows becomes a single container.
         */
        GenresBrowser(String id) {
            super(id, MusicGenre.CLASS, MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, "name", null);
        }

        @Override
        public List<DIDLObject> browse2(SortCriterion[] orderBy) throws Exception {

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
                            // "Rock;Pop" gives "Rock" and "Pop" after trimming, and a later row
                            // named "Rock" joins the same container.
                            if (rawName.contains(";"))
                                names = rawName.split(";");
                            else if (rawName.contains("~"))
                                names = rawName.split("~");
                            else
                                names = new String[]{rawName};

                            for (String name: names) {
                                name =  name.trim();
                                // Ids are "<container>/<genre name>", so the name itself, not the
                                // row id, decides which rows merge.
                                String id2 = containerId + "/" + name;
                                MultiContainer item = containerByName.get(id2);

                                if (item == null) {
                                    Container itemContainer = new Container();

                                    itemContainer.setId(id2);
                                    itemContainer.setSearchable(false);
                                    itemContainer.setParentID(containerId);
                                    itemContainer.setTitle(name);
                                    itemContainer.setClazz(containerClass);
                                    containerByName.put(id2, item = new MultiContainer(id2));

                                    addContainer(result, itemContainer, item);
                                }
                                // Each genre row adds its own child handler to the merged
                                // container.
                                item.addContainer2(createChildBrowser(null, id));
                            }
                        }
                        cursor.moveToNext();
                    }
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

            // The child handler has no id from its constructor; it uses whatever id it is given
            // later for the [All tracks] entry.
            return new ContainerHandler() {

                @Override
                public List<DIDLObject> browse2(SortCriterion[] orderBy) throws Exception {
                    List<DIDLObject> result = new ArrayList<>();

                    Uri uri = MediaStore.Audio.Genres.Members.getContentUri("external", id);

                    String[] audioProjection = new String[]{ MediaStore.Audio.Genres.Members.ALBUM_ID };

                    Cursor cursor = _contentResolver.query(uri, audioProjection, null, null, null);
                    AppUtils.checkCursorNotNull(cursor);
                    try {
                        // A genre with no members yields an empty list, without an [All tracks]
                        // entry.
                        if (AppUtils.isCursorEmpty(cursor))
                            return result;

                        Container allMusicItem = new Container();
                        allMusicItem.setId(containerId + "/all");
                        allMusicItem.setSearchable(false);
                        allMusicItem.setParentID(containerId);
                        allMusicItem.setTitle(String.format("[%s]", BubbleUpnpApp.getInstance2().getString(R.string.all_tracks)));
                        allMusicItem.setClazz(CONTAINER_CLASS);

                        // [All tracks] lists the genre's member uri directly.
                        addContainer(result, allMusicItem, new AudioContainerHandler(containerId + "/all", uri));

                        Set<Long> albumIds = new HashSet<>();

                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            AppSettings.checkCancelled();

                            long albumId = cursor.getLong(0);
                            albumIds.add(albumId);

                            cursor.moveToNext();
                        }

                        // Distinct album ids are OR-combined: {3, 8} gives "_id=3 OR _id=8", in
                        // the set's unspecified order.
                        List<String> albumIdSelections = new ArrayList<>();
                        for (long albumId: albumIds) {
                            albumIdSelections.add(String.format(Locale.ROOT, "%s=%d", MediaStore.Audio.Albums._ID, albumId));
                        }
                        String selection = CommonUtils.join(albumIdSelections, " OR ");
                        AlbumsHandler albumsHandler = new AlbumsHandler(allMusicItem.getId(), MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, selection);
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

    protected class ComposersBrowser extends ContainerHandler {

        /**
         * Lists composers with their albums, read from the composer column of every audio row.
         */
        ComposersBrowser(String id) {
            super(id);
        }

        @Override
        public List<DIDLObject> browse2(SortCriterion[] orderBy) throws Exception {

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
                    // A LinkedHashMap keeps composers in the provider's order; the final list is
                    // re-sorted by title anyway.
                    Map<String, Set<Long>> albumIdsByComposer = new LinkedHashMap<>();
                    List<DIDLObject> result = new ArrayList<DIDLObject>();
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        AppSettings.checkCancelled();

                        String composer = cursor.getString(0);
                        if (!StringUtils.isEmpty(composer)) {
                            long albumId = cursor.getLong(1);
                            Set<Long> albumIds = albumIdsByComposer.get(composer);
                            if (albumIds == null) {
                                albumIdsByComposer.put(composer, albumIds = new HashSet<>());
                            }
                            albumIds.add(albumId);
                        }
                        cursor.moveToNext();
                    }
                    for (Map.Entry<String, Set<Long>> entry: albumIdsByComposer.entrySet()) {
                        AppSettings.checkCancelled();

                        final String composer = entry.getKey();
                        Set<Long> albumIds = entry.getValue();

                        Container itemContainer = new Container();

                        // The composer's name, unescaped, forms the id "<container>/<composer>".
                        itemContainer.setId(containerId +  "/" + composer);
                        itemContainer.setSearchable(false);
                        itemContainer.setParentID(containerId);
                        itemContainer.setTitle(composer);
                        itemContainer.setClazz(CONTAINER_CLASS);

                        List<String> albumIdSelections = new ArrayList<>();
                        for (long albumId: albumIds) {
                            albumIdSelections.add(String.format(Locale.ROOT, "%s=%d", MediaStore.Audio.Albums._ID, albumId));
                        }

                        // The composer's albums are selected by OR-ing their ids, as in the genre
                        // browser.
                        String selection = CommonUtils.join(albumIdSelections, " OR ");

                        ContainerHandler childBrowser = new AlbumsHandler(itemContainer.getId(), MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, selection) {
                            @Override
                            public List<DIDLObject> browse2(SortCriterion[] orderBy) throws Exception {
                                List<DIDLObject> result = new ArrayList<DIDLObject>();

                                Container allMusicItem = new Container();
                                allMusicItem.setId(containerId + "/all");
                                allMusicItem.setSearchable(false);
                                allMusicItem.setParentID(containerId);
                                allMusicItem.setTitle(String.format("[%s]", BubbleUpnpApp.getInstance2().getString(R.string.all_tracks)));
                                allMusicItem.setClazz(CONTAINER_CLASS);

                                // [All tracks] selects tracks whose composer equals the name,
                                // escaped with sqlEscapeString.
                                addContainer(result, allMusicItem, new AudioContainerHandler(allMusicItem.getId(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.AudioColumns.COMPOSER + "=" + DatabaseUtils.sqlEscapeString(composer)));
                                result.addAll(super.browse2(orderBy));
                                return result;
                            }
                        };

                        addContainer(result, itemContainer, childBrowser);
                    }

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

    class ContainerItems {
        final String id;
        final List<DIDLObject> items;

        ContainerItems(String id, List<DIDLObject> items) {
            this.id = id;
            this.items = items;
        }
    }
}
