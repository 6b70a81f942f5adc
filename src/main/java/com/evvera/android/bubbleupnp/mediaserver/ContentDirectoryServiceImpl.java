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
import com.evvera.android.bubbleupnp.AppUtils;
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

public class ContentDirectoryServiceImpl extends AbstractContentDirectoryService {

    protected class VideoTitleSearchQuery extends SearchQuery {
        public VideoTitleSearchQuery() {
            super("\\(upnp:class derivedfrom \"object.item.videoItem\" and dc:title contains \"(.*)\"\\)");
        }

        @Override
        public List<DIDLObject> browseItems(String contextContainerId, String query, SortCriterion[] orderBy) throws Exception {
            // sqlEscapeString quotes the pattern and doubles single quotes inside it, so the title
            // text cannot end the SQL literal. A % or _ sent by the client still acts as a LIKE
            // wildcard.
            String constraint = String.format("%s LIKE %s",
                    VideoColumns.TITLE, DatabaseUtils.sqlEscapeString("%" + query + "%"));
            List<DIDLObject> containers = new VideoContainerHandler("0", constraint).browse2(orderBy);

            // Only video items whose title contains the query, ignoring case, are kept from cloud
            // results.
            List<CloudSearchResult> cloudSearchResults = doCloudSearch(query, new AppUtils.ItemFilter() {
                @Override
                public boolean accept(DIDLObject didlObject, String query) {
                    return didlObject instanceof VideoItem &&
                            substringTitleFilter.accept(didlObject, query);
                }
            });
            // Video search has no Tidal or Qobuz lookup, so those slots get empty lists.
            return presentSearchResults(containers,
                    Collections.<DIDLObject>emptyList(),
                    Collections.<DIDLObject>emptyList(),
                    cloudSearchResults);
        }
    }

    // returns all audio items when the search criteria is exactly the given one
    protected class AudioContainerSearch extends SearchQuery {
        public AudioContainerSearch(String regex) throws PatternSyntaxException {
            super(regex);
        }

        /**
         * Matches by exact string equality with the stored text, not as a regex, so the
         * parentheses and quotes in these criteria are taken literally. Returns "" on a match so
         * callers see a hit with an empty query; returns null otherwise.
         */
        @Override
        public String extractGroup(String str) {
            if (str.equals(regex)) {
                return "";
            }
            return null;
        }

        @Override
        public List<DIDLObject> browseItems(String contextContainerId, String query, SortCriterion[] orderBy) throws Exception {
            return new AudioContainerHandler("0", MediaStore.Audio.Media.EXTERNAL_CONTENT_URI).browse2(orderBy);
        }
    }

    protected class ArtistSearch extends SearchQuery {
        public ArtistSearch() throws PatternSyntaxException {
            super("\\(upnp:class = \"object.container.person.musicArtist\" and dc:title contains \"(.*)\"\\)");
        }

        @Override
        public List<DIDLObject> browseItems(String contextContainerId, String query, SortCriterion[] orderBy) throws Exception {
            // Filters on the artist column but browses through AlbumContainerHandler, so the
            // results are albums by matching artists.
            String constraint = String.format("%s LIKE %s", "artist", DatabaseUtils.sqlEscapeString("%" + query + "%"));
            List<DIDLObject> containers = (new AlbumContainerHandler("0", constraint)).browse2(orderBy);

            List<DIDLObject> tidalContainers = doTidalSearch(query, TidalRootContainer::searchArtists);
            List<DIDLObject> qobuzContainers = doQobuzSearch(query, QobuzContentProvider::searchArtists);

            // Artist search passes null for cloud results instead of an empty list.
            List<DIDLObject> presentedResults = presentSearchResults(containers, tidalContainers, qobuzContainers, null);
            return presentedResults;
        }
    }

    protected abstract class SearchQuery {

        protected Pattern compiledPattern;

        protected String regex;

        public SearchQuery(String contextIndependentRegex) {
            this.regex = contextIndependentRegex;
        }

        /**
         * Returns the first capture group of the criteria, or null when there is no match.
         * Compiled once on first use and cached. If compiling fails, the pattern stays null, so
         * every later call retries and logs again.
         */
        public String extractGroup(String str) {
            if (compiledPattern == null) {
                try {
                    compiledPattern = Pattern.compile(regex);
                } catch (PatternSyntaxException e) {
                    log.warning(String.format("cannot compile pattern: %s: %s", regex, e));
                    return null;
                }
            }
            // find() rather than matches(), so text around the matched clause is allowed. For
            // (upnp:class derivedfrom "object.item.videoItem" and dc:title contains "foo") group 1
            // is foo. The greedy (.*) runs to the last quote before the closing parenthesis.
            Matcher matcher = compiledPattern.matcher(str);
            if(!matcher.find())
                return null;
            if(matcher.groupCount() < 1)
                return null;
            return matcher.group(1);
        }

        protected abstract List<DIDLObject> browseItems(String contextContainerId, String title, SortCriterion[] orderBy) throws Exception;
    }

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

    static class TitleComparator implements  Comparator<DIDLObject> {
        CollatorWrapper collator = new CollatorWrapper(Collator.getInstance());

        private TitleComparator() {}

        public int compare(DIDLObject object1, DIDLObject object2) {
            try {
                // Falls back to plain String.compareTo only when the NullPointerException comes
                // from RuleBasedCollator. Any other NullPointerException is rethrown.
                return collator.compare(object1.getTitle(), object2.getTitle());
            } catch (NullPointerException e) {
                // workaround for a NullPointerException thrown from inside RuleBasedCollator
                if (Log.getStackTraceString(e).contains("RuleBasedCollator")) {
                    // In this fallback a null title compares equal to any title.
                    if (object1.getTitle() == null || object2.getTitle() == null) {
                        return 0;
                    }
                    return object1.getTitle().compareTo(object2.getTitle());
                }
                throw e;
            }
        }
    }

    static class FileNameComparator implements Comparator<File> {
        CollatorWrapper collator = new CollatorWrapper(Collator.getInstance());
        @Override
        public int compare(File file1, File file2) {
            return collator.compare(file1.getName(), file2.getName());
        }
    }

    public abstract static class ContainerHandler {
        protected String id;

        public ContainerHandler() {}

        public ContainerHandler(String id) {
            this.id = id;
        }

        /**
         * -1 means the child count is unknown unless a subclass overrides this.
         */
        public int getChildCount() {
            return -1;
        }

        public String getId() {
            return id;
        }

        public abstract List<DIDLObject> browse2(SortCriterion[] orderBy) throws Exception;

        public void setId(String id) {
            this.id = id;
        }

        protected boolean isAccessAllowed() {
            return !org.jupnp.protocol.sync.ReceivingActionContext.isRemoteRequest() || org.jupnp.protocol.sync.ReceivingActionContext.isAppClientRequest();
        }
    }

    public interface Callback2 {
        void onContentChanged();
    }

    private final static String ALBUM_ARTIST_COLUMN = "album_artist";
    public static final String ALBUM_ARTIST_COLUMN_SUPPORTED_KEY = "album_artist_column_supported";
    /**
     * Equals the sum of every *_CONTENT_FLAG value plus FILESYSTEM_CONTENT_FLAG, but without the
     * two custom mount point flags. 131000 - 16 - 32 = 130952, so those two mount points are off
     * unless added explicitly.
     */
    public static final int ALL_CONTENT_FLAG = 130952;
    public static final int ANDROID_LIBRARY_CONTENT_FLAG = 2048;
    public static final int AUDIO_CAST_CONTENT_FLAG = 4096;
    protected static final String BASE64_PATH_SEGMENT = "/b64/";
    public static final int BOX_CONTENT_FLAG = 16384;
    protected static final String DRAWABLE_PREFIX = "/drawable";
    public static final int DROPBOX_CONTENT_FLAG = 256;
    protected static final String EMPTY_MP3 = "/empty.mp3";
    protected static final String EMPTY_MP4 = "/empty.mp4";
    protected static final String EMPTY_PNG = "/empty.png";
    public static final String ERROR_MESSAGE_ITEM_ID_SUFFIX = "/error_message";
    public static final int FILESYSTEM_CONTENT_FLAG = 8;
    public static final int FILESYSTEM_CUSTOM_MOUNT_POINT1_FLAG = 16;
    public static final int FILESYSTEM_CUSTOM_MOUNT_POINT2_FLAG = 32;
    public static final int GOOGLE_DRIVE_CONTENT_FLAG = 512;
    public static final int GOOGLE_MUSIC_CONTENT_FLAG = 128;
    public static final int GOOGLE_PHOTOS_CONTENT_FLAG = 8192;
    protected static final String MS_DESC_NAMESPACE_URI = "urn:schemas-microsoft-com:WMPNSS-1-0/";
    public static Uri PICASA_CONTENT_URI;
    public static final int QOBUZ_CONTENT_FLAG = 65536;
    public static String SERVER_HEADER;
    protected static final String SHORTEN_PATH_SEGMENT = "/shorten/";
    public static final int SKYDRIVE_CONTENT_FLAG = 1024;
    protected static final int THUMBNAIL_SIZE_PX = 160;
    protected static final String THUMB_GEN_PATH_SEGMENT = "/thumbgen";
    protected static final String THUMB_GEN_PREFIX_PICASA = "/picasathumbgen";
    protected static final String THUMB_GEN_URL = "/urlthumbgen";
    protected static final String THUMB_GEN_VIDEO_PATH_SEGMENT = "/videothumbgen";
    public static final int TIDAL_CONTENT_FLAG = 32768;
    protected static final String UNAVAILABLE_PREFIX = "/unavailable";
    private static final Logger log = Logger.getLogger(ContentDirectoryServiceImpl.class.getName());

    public static final DIDLObject.Class CONTAINER_CLASS = new DIDLObject.Class("object.container");

    private final static String[] mediaItemProjectionIsAlbumArtist = new String[]{
            AudioColumns.ALBUM_ID,
            AudioColumns.ARTIST,
    };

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
     * Same columns in the same order as mediaItemProjection, except AUDIO_ID in place of _ID, plus
     * PLAY_ORDER at the end.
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
     * Only the four cloud flags below have a display name. Looking up any other flag gives null.
     */
    static final Map<Integer, Integer> cloudNameResIdsFromContentFlag = new HashMap<Integer, Integer>();

    static {
       cloudNameResIdsFromContentFlag.put(ContentDirectoryServiceImpl.GOOGLE_DRIVE_CONTENT_FLAG, R.string.google_drive);
       cloudNameResIdsFromContentFlag.put(ContentDirectoryServiceImpl.SKYDRIVE_CONTENT_FLAG, R.string.onedrive);
       cloudNameResIdsFromContentFlag.put(ContentDirectoryServiceImpl.DROPBOX_CONTENT_FLAG, R.string.dropbox);
       cloudNameResIdsFromContentFlag.put(ContentDirectoryServiceImpl.BOX_CONTENT_FLAG, R.string.box);
   }

    /**
     * Computed once when the class loads.
     */
    static boolean isHuaweiNougatOrLater = com.evvera.android.utils.AppUtils.isNougatOrLater() && com.evvera.android.utils.AppUtils.isHuaweiDevice();

    static final FileNameComparator filenameCollator = new FileNameComparator();

    public final static CreatorComparator DIDLOBJECT_CREATOR_COLLATOR = new CreatorComparator();
    public final static TitleComparator DIDLOBJECT_TITLE_COLLATOR = new TitleComparator();

    static AppUtils.ItemFilter exactTitleFilter = new AppUtils.ItemFilter() {
        @Override
        public boolean accept(DIDLObject didlObject, String query) {
            return CommonUtils.equalsIgnoreCase(didlObject.getTitle(), query);
        }
    };

    static AppUtils.ItemFilter substringTitleFilter = new AppUtils.ItemFilter() {
        @Override
        public boolean accept(DIDLObject didlObject, String query) {
            return CommonUtils.containsIgnoreCase(didlObject.getTitle(), query);
        }
    };

    static AppUtils.ItemFilter artistSubStringFilter = new AppUtils.ItemFilter() {
        @Override
        public boolean accept(DIDLObject didlObject, String query) {
            return CommonUtils.containsIgnoreCase(didlObject.getCreator(), query);
        }
    };

    BroadcastReceiver _externalStorageReceiver;
    protected String _externalStorageRoot;
    Callback2 _listener;
    BroadcastReceiver _usbStorageReceiver;
    final Handler _handler = new Handler();
    final List<SearchQuery> _searchQueries = new ArrayList<>();
    protected int _contentFlags = ALL_CONTENT_FLAG;
    protected boolean _isFSL = true;
    private boolean _isAlbumArtistColumnSupported = false;
    private List<File> _excludedRemoteDirs = new ArrayList<>();
    ConcurrentHashMap<String, ContainerHandler> _containerHandlers = new ConcurrentHashMap<>();
    ConcurrentHashMap<String, DIDLObject> _didlObjects = new ConcurrentHashMap<>();
    Map<String, ContainerHandler> _searchContainerHandlers = new HashMap<>();
    boolean _externalStorageAvailable = false;
    boolean _isMusicFolderAtRoot = false;
    Map<String, String> _shortenPaths = new HashMap<>();
    protected final AndroidUpnpService _context;
    protected final LocalMediaServer _mediaServer;
    protected final ContentResolver _contentResolver;
    DocumentBuilderFactory _docBuilderFactory;

    public ContentDirectoryServiceImpl(AndroidUpnpService service, LocalMediaServer mediaServer) {
        super(Arrays.asList(new String[]{"upnp:class", "dc:title", "upnp:artist"}), new ArrayList<String>());
        _context = service;
        _mediaServer = mediaServer;
        _contentResolver = service.getContentResolver();
        _docBuilderFactory = DocumentBuilderFactory.newInstance();
        _docBuilderFactory.setNamespaceAware(true);

        // Root container id is "0" with parent "-1". It is registered both as a handler and in
        // _didlObjects so browsing and lookups of "0" both resolve.
        Container rootContainer = new Container("0", "-1", "Root", null, CONTAINER_CLASS, null);
        addContainer(rootContainer, new RootContainerHandler());
        _didlObjects.put(rootContainer.getId(), rootContainer);

        _searchQueries.add(new CachedSearch(new AlbumTitleSearch()));
        _searchQueries.add(new CachedSearch(new ExactAlbumTitleSearch()));
        _searchQueries.add(new CachedSearch(new AlbumArtistSearch()));
        _searchQueries.add(new CachedSearch(new ArtistSearch()));
        _searchQueries.add(new CachedSearch(new PlaylistSearch()));
        _searchQueries.add(new CachedSearch(new AudioTitleSearch()));
        _searchQueries.add(new CachedSearch(new VideoTitleSearchQuery()));
        // Each AudioContainerSearch string must equal the incoming criteria character for
        // character. That is why the forms with and without parentheses or "@refID exists false"
        // are listed separately.
        _searchQueries.add(new CachedSearch(new AudioContainerSearch("upnp:class derivedfrom \"object.item.audioItem\"")));
        _searchQueries.add(new CachedSearch(new AudioContainerSearch("upnp:class derivedfrom \"object.item.audioItem\" and @refID exists false")));
        _searchQueries.add(new CachedSearch(new AudioContainerSearch("(upnp:class derivedfrom \"object.item.audioItem.musicTrack\")")));
        _searchQueries.add(new CachedSearch(new VideoContainerSearch("(upnp:class derivedfrom \"object.item.videoItem\")")));
        _searchQueries.add(new CachedSearch(new ImageContainerSearch("(upnp:class derivedfrom \"object.item.imageItem\")")));
        // FolderSearch is the only entry not wrapped in CachedSearch.
        _searchQueries.add(new FolderSearch());

        // Static field rewritten by every constructed instance, so the last instance wins.
        SERVER_HEADER = String.format("Android, UPnP/1.0 DLNADOC/1.50, %s/%s", service.getString(R.string.app_name),
                com.evvera.android.utils.AppUtils.getVersionName(service));

        startWatchingExternalStorage();
        // Runs off the constructor thread. Until it finishes, _isAlbumArtistColumnSupported keeps
        // its default of false.
        Executors.newSingleThreadExecutor().execute(() -> checkAlbumArtistColumnSupport());
        createXbox360ContainerHandlers();
        createSonosContainerHandlers();
    }

    // adds a thumbnail resource pointing to the album art, preferring a DLNA thumbnail profile
    private void addAlbumArtResource(DIDLObject object) {
        // Defaults to the first album art URI. A later one tagged PNG_TN or JPEG_TN replaces it,
        // and the first such tagged one wins.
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
        // Without any albumArtURI property no thumbnail resource is added.
        if (albumArtUri != null) {
            ProtocolInfo info = new ProtocolInfo(Protocol.HTTP_GET, "*", "image/jpg", "DLNA.ORG_PN=JPEG_TN");
            object.addResource(new Res(info, null, albumArtUri.toString()));
        }
    }

    // adds WAV and LPCM transcoded resources unless the item already offers them
    private void addAudioTranscodeResources(AudioItem item) {
        // Transcode URLs and durations are taken from the first resource, so without one nothing
        // is added.
        Res firstResource = item.getFirstResource();
        if (firstResource == null) {
            log.warning("audio item has no resource: " + item.getTitle());
            return;
        }
        boolean isPS4 = org.jupnp.protocol.sync.ReceivingActionContext.isPS4Request();
        boolean hasWav = false;
        boolean hasL16 = false;
        for (Res res : item.getResources()) {
            MimeType contentFormatMimeType = res.getProtocolInfo().getContentFormatMimeType();
            if (contentFormatMimeType == null) {
                continue;
            }
            String format = AudioFormats.getFormatByMime(contentFormatMimeType.toStringNoParameters());
            // On PS4 an M4A resource is re-labelled audio/mp4 and not counted as WAV or L16.
            if (isPS4 && "M4A".equals(format)) {
                res.getProtocolInfo().setContentFormat("audio/mp4");
                log.info("PS4: M4A => audio/mp4");
                continue;
            }
            // Checked case-insensitively against the raw MIME type, since L16 may be written as
            // audio/L16 or audio/l16.
            if ("audio/l16".equalsIgnoreCase(contentFormatMimeType.toStringNoParameters())) {
                hasL16 = true;
                continue;
            }
            if ("WAV".equals(format)) {
                hasWav = true;
            }
        }
        // PS4 never gets the WAV or L16 transcode resources.
        if (isPS4) {
            return;
        }
        long bitrate = AudioUtils.byteRate(44100, 2, 2);
        // WAV is added only when no existing resource is WAV and org.jupnp.protocol.sync.ReceivingActionContext.isPS3Request() is false.
        if (!hasWav && !org.jupnp.protocol.sync.ReceivingActionContext.isPS3Request()) {
            ProtocolInfo info = new ProtocolInfo(Protocol.HTTP_GET, "*", "audio/wav", "*");
            Res res = new Res(info, null, null, null,
                    _mediaServer.makeUrl(FfmpegPCMDecodeServlet.makeTranscodeUrlPath(firstResource.getValue(), "wav")));
            res.setNrAudioChannels(2L);
            res.setBitsPerSample(bitrate);
            res.setSampleFrequency(44100L);
            res.setBitrate(bitrate);
            res.setDuration(firstResource.getDuration());
            item.addResource(res);
        }
        if (!hasL16) {
            // Either bare audio/L16, or a type with 16 bits, 44100 Hz and 2 channels built by
            // makeL16MimeType.
            String mimeType = org.jupnp.protocol.sync.ReceivingActionContext.isXbox360Request() ? "audio/L16" : AudioUtils.buildPcmMimeType(16, 44100, 2);
            ProtocolInfo info = new ProtocolInfo(Protocol.HTTP_GET, "*", mimeType, "DLNA.ORG_PN=LPCM");
            Res res = new Res(info, null, null, null,
                    _mediaServer.makeUrl(FfmpegPCMDecodeServlet.makeTranscodeUrlPath(firstResource.getValue(), "L16")));
            res.setNrAudioChannels(2L);
            res.setNrAudioChannels(2L);
            res.setBitsPerSample(bitrate);
            res.setSampleFrequency(44100L);
            res.setBitrate(bitrate);
            res.setDuration(firstResource.getDuration());
            item.addResource(res);
        }
    }

    private void addRequiresReadExternaStoragePermissionMetadata(Container container) {
        try {
            // The desc carries only an empty wrapper element; its id is what marks the container.
            Document document = _docBuilderFactory.newDocumentBuilder().newDocument();
            document.appendChild(document.createElementNS("urn:fourthline-org:cling:support:content-directory-desc-1-0",
                    "desc-wrapper"));
            container.addDescMetadata(new DescMeta<>("requiresReadExternaStoragePermission", null,
                    URI.create("urn:schemas-bubblesoftapps-com:BubbleUPnP/"), document));
        } catch (Exception e) {
            // On failure the container is left without this desc and browsing continues.
            log.warning("cannot create Desc Meta: " + e);
        }
    }

    private void addVideoItemSubtitle(VideoItem item, androidx.documentfile.provider.DocumentFile videoFile, androidx.documentfile.provider.DocumentFile subtitleFile) {
        try {
            // The subtitle URL is the subtitle path with ".srt" appended, percent-encoded and
            // served as a stream URL.
            addVideoItemSubtitleURL(item,
                    makeStreamUrl(encodeFilenameURLPath(String.format("%s.srt", subtitleFile.getUri().toString()))));
        } catch (IOException e) {
            log.warning("error adding subtitle: " + e);
        }
    }

    public static void addVideoItemSubtitleURL(VideoItem item, String url) {
        Res res = new Res();
        res.setProtocolInfo(new ProtocolInfo("http-get:*:text/srt:*"));
        try {
            // The resource is added before the URI is parsed. If parsing fails, the item keeps the
            // subtitle resource but gets no caption properties.
            res.setValue(url);
            item.addResource(res);
            URI uri = new URI(url);
            List<DIDLObject.Property<DIDLAttribute>> attributes = new ArrayList<>();
            attributes.add(new DIDLObject.Property.SEC.TYPE(new DIDLAttribute("http://www.sec.co.kr/", "sec", "srt")));
            // Both CAPTIONINFOEX and CAPTIONINFO point to the same URI with sec:type srt.
            item.addProperty(new DIDLObject.Property.SEC.CAPTIONINFOEX(uri, attributes));
            item.addProperty(new DIDLObject.Property.SEC.CAPTIONINFO(uri, attributes));
        } catch (URISyntaxException e) {
            log.warning("error adding subtitle: " + e);
        }
    }

    private void checkAction() {
        org.jupnp.model.message.control.RemoteActionRequestMessage action = org.jupnp.protocol.sync.ReceivingActionContext.getRequestMessage();
        if (action == null)
            return;

        // A missing local address is only logged; nothing else happens.
        if (action.getLocalHostAddress() == null) {
            BaseApplication.logError(new Exception("No Local Address for remote action"));
        }
    }
}
