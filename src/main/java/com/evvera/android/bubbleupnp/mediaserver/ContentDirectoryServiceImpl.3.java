package com.evvera.android.bubbleupnp.mediaserver;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;

import com.evvera.android.bubbleupnp.AndroidUpnpService;
import com.evvera.android.bubbleupnp.BubbleUpnpApp;
import com.evvera.android.bubbleupnp.NowPlayingPrefsActivity;
import com.evvera.android.bubbleupnp.mediaserver.prefs.MediaServerRemoteBrowsingPrefsActivity;
import com.evvera.android.bubbleupnp.mediaserver.servlet.InputStreamResource;
import com.evvera.android.utils.AppUtils;
import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.servlets.JettyUtils;
import com.real1.bebin2tv.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import app.audio.ByteCodec;
import app.audio.CommonUtils;
import app.audio.MimeTypeUtils;
import app.upnp.avrenderer.UPnPAVRenderer;
import app.upnp.dlna.DlnaProtocols;

import media.files.provider.MediaSource;
import org.apache.commons.io.FileUtils;
import org.jupnp.support.contentdirectory.AbstractContentDirectoryService;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.BrowseResult;
import org.jupnp.support.model.DIDLAttribute;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.Person;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.Album;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.container.MusicAlbum;
import org.jupnp.support.model.container.MusicArtist;
import org.jupnp.support.model.container.MusicGenre;
import org.jupnp.support.model.container.PhotoAlbum;
import org.jupnp.support.model.container.PlaylistContainer;
import org.jupnp.support.model.dlna.DLNAProfiles;
import org.jupnp.support.model.dlna.DLNAProtocolInfo;
import org.jupnp.support.model.item.AudioItem;
import org.jupnp.support.model.item.ImageItem;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.item.Photo;
import org.jupnp.support.model.item.VideoItem;

import org.apache.commons.lang3.StringUtils;

public class ContentDirectoryServiceImpl extends AbstractContentDirectoryService {

    private static final Logger log = Logger.getLogger(ContentDirectoryServiceImpl.class.getName());

    static boolean isHuaweiNougatOrLater;

    public static final DIDLObjectTitleComparator DIDLOBJECT_TITLE_COLLATOR;

    class CloudSearchResult {
        CloudSearchResult(String handlerId, List<DIDLObject> items) {
            this.handlerId = handlerId;
            this.items = items;
        }

        final String handlerId;
        final List<DIDLObject> items;
    }

    protected final LocalMediaServer _mediaServer;
    protected final AndroidUpnpService _context;
    protected final ContentResolver _contentResolver;

    /**
     * Maps a handler's getChildCount value to the string resource naming its cloud section.
     */
    static final Map<Integer, Integer> cloudNameResIdsFromContentFlag;

    static class ResultSection {
        final String title;
        final List<DIDLObject> items;

        public ResultSection(String title, List<DIDLObject> items) {
            this.title = title;
            this.items = items;
        }

        protected void addTo(List<DIDLObject> dst) {
            // Empty sections add nothing, not even their separator.
            if (isEmpty2()) {
                return;
            }
            // Each non-empty section is preceded by a separator container with id "0" titled with
            // the section name.
            dst.add(new SeparatorContainer("0", title));
            dst.addAll(items);
        }

        public boolean isEmpty2() {
            return items.isEmpty();
        }
    }

    public abstract static class ContainerHandler {
        protected String id;

        public ContainerHandler() {
        }

        public ContainerHandler(String id) {
            this.id = id;
        }

        /**
         * The default is -1. presentSearchResults only names a cloud section when this is
         * positive.
         */
        public int getChildCount() {
            return -1;
        }

        public String getId() {
            return id;
        }

        public abstract List<DIDLObject> browse2(SortCriterion[] sortCriteria) throws Exception;

        public void setId(String id) {
            this.id = id;
        }

        protected boolean isAvailable() {
            return !org.jupnp.protocol.sync.ReceivingActionContext.isRemoteRequest() || org.jupnp.protocol.sync.ReceivingActionContext.isAppClientRequest();
        }
    }

    /**
     * Handlers and returned objects are looked up by id from concurrent requests, hence the
     * concurrent maps.
     */
    ConcurrentHashMap<String, ContainerHandler> _containerHandlers = new ConcurrentHashMap<String, ContainerHandler>();
    ConcurrentHashMap<String, DIDLObject> _didlObjects = new ConcurrentHashMap<String, DIDLObject>();
    private List<File> _excludedRemoteDirs = new ArrayList<File>();

    public static String encodeFilenameURLPath(String filename) throws IOException {
        String extension = CommonUtils.extensionOf(CommonUtils.fileNameOf(filename));
        // getBytes uses the platform default charset. The encoded bytes follow the "/b64/" prefix.
        String encoded = ByteCodec.encode(filename.getBytes(), 18);
        // The original extension is appended after the encoded name. A name without an extension
        // gets no trailing dot.
        return extension != null ? String.format("%s%s.%s", "/b64/", encoded, extension) : String.format("%s%s", "/b64/", encoded);
    }

    private BrowseResult filterBrowseResult(String browsedId, List<DIDLObject> objects, long offset, long count) throws Exception {
        DIDLContent didl = new DIDLContent();

        if (BubbleUpnpApp.getInstance2().isLegacyAndroid()) {
            // keep only audio items (and tidal items)
            try {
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
        // A count of 0 means "all from offset". If offset is at or past total, the loop does not
        // run and the result is empty.
        long maxEnd = count != 0 ? Math.min(total, offset + count) : total;
        boolean rewriteHttpURL = org.jupnp.protocol.sync.ReceivingActionContext.isRemoteRequest();
        boolean addUpnpResThumbnails = org.jupnp.protocol.sync.ReceivingActionContext.isPS3Request();
        boolean addUpnpavCaptions = org.jupnp.protocol.sync.ReceivingActionContext.isPS4Request();

        for (long i = offset; i < maxEnd; i++) {
            org.jupnp.protocol.sync.ReceivingActionContext.throwIfRequestCancelled();

            DIDLObject object = objects.get((int) i);
            didl.addObject(object);
            // Every returned object is cached by id. Later browses of that id use the cache to
            // decide whether children are numbered.
            _didlObjects.put(object.getId(), object);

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
                        // This keeps only the first album art URI with a PNG_TN or JPEG_TN
                        // profile. If none has such a profile, all album art URIs stay as they
                        // were.
                        object.replaceProperties(DIDLObject.Property.UPNP.ALBUM_ART_URI.class, new DIDLObject.Property[]{a});
                        break;
                    }
                }
            } else if (rewriteHttpURL) {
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

            if (object instanceof AudioItem && org.jupnp.protocol.sync.ReceivingActionContext.isRemoteRequest()) {
                addAudioTranscodeResources((AudioItem) object);
            } else if (rewriteHttpURL && (object instanceof VideoItem || object instanceof ImageItem)) {
                addAlbumArtResource(object);
            }
        }

        String xml = new DIDLParser().generate(didl, true);
        boolean modified = false;

        // The XML was built from the objects cached in _didlObjects. Re-parsing it gives fresh
        // copies, so the title edits below never reach the cached objects or later pages.
        if (rewriteHttpURL || addUpnpavCaptions) {
            didl = new DIDLParser().parse(xml);
            for (Container dc : didl.getContainers()) {
                String title = dc.getTitle();
                // append first album artist to album title
                if (dc instanceof MusicAlbum) {
                    MusicAlbum ma = (MusicAlbum) dc;
                    Person firstArtist = ma.getFirstArtist();
                    if (firstArtist != null && StringUtils.isNotEmpty(firstArtist.getName())) {
                        dc.setTitle(String.format("%s - %s", title, firstArtist.getName()));
                        modified = true;
                    }
                }
            }

            // children of albums and playlists get numbered titles to keep their order
            boolean shouldAlphaOrder = false;
            if (browsedId != null && !objects.isEmpty()) {
                DIDLObject object = _didlObjects.get(browsedId);
                if (object instanceof Album || object instanceof PlaylistContainer ||
                        (object != null && object.getClazz() == PlaylistContainer.CLASS)) {
                    shouldAlphaOrder = true;
                }
            }

            if (shouldAlphaOrder && !com.google.common.collect.Ordering.from(DIDLOBJECT_TITLE_COLLATOR).isOrdered(objects)) {
                // numerically order items starting from offset to preserve client page browsing
                int j = (int) offset + 1;
                // maxNums is the bit length of total. For total = 5, numberOfLeadingZeros is 29,
                // so maxNums = 3. For total = 8, maxNums = 4.
                int maxNums = 32 - Integer.numberOfLeadingZeros((int) total);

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
                xml = new DIDLParser().generate(didl);
            }
        }

        // The third value is the total after legacy filtering, not the number returned in this
        // page.
        return new BrowseResult(xml, didl.getCount(), objects.size());
    }

    private List<DIDLObject> filterSearchResultsRemote(List<DIDLObject> objects) {
        List<DIDLObject> filteredObjects = new ArrayList<DIDLObject>();
        boolean remoteMusicEnabled = MediaServerRemoteBrowsingPrefsActivity.isRemoteMusicEnabled(BubbleUpnpApp.getInstance2());
        boolean remoteVideoEnabled = MediaServerRemoteBrowsingPrefsActivity.isRemoteVideoEnabled(BubbleUpnpApp.getInstance2());
        boolean remoteImageEnabled = MediaServerRemoteBrowsingPrefsActivity.isRemoteImageEnabled(BubbleUpnpApp.getInstance2());

        for (DIDLObject object : objects) {
            if (!remoteMusicEnabled) {
                // With music off, generic containers are also dropped when their UPnP class
                // matches, along with playlist containers. The same class check applies to photo
                // albums below.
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

    private static MediaSource findSubtitleFile(MediaSource f, List<MediaSource> subtitleFiles) {
        String baseName = CommonUtils.baseName(f.getName());

        // The first subtitle with the same base name wins, so list order decides between
        // candidates.
        for (MediaSource subtitleFile : subtitleFiles) {
            if (baseName.equals(CommonUtils.baseName(subtitleFile.getName()))) {
                return subtitleFile;
            }
        }

        return null;
    }

    private ContainerHandler getContainerHandler(String id) {
        // This returns null for a null id instead of passing it to ConcurrentHashMap, which
        // rejects null keys.
        if (id == null) {
            return null;
        }
        return _containerHandlers.get(id);
    }

    private String getContentUriMimeType(Uri uri) {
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
            duration = MediaItemMetadata.formatDuration(cursor.getLong(colIndex));
        } catch (Exception ignored) {
            log.warning("could not get duration of item");
        }
        return duration;
    }

    private String getCursorMimeType(String path, Cursor cursor) {
        // Column 3 holds the mime type. Columns 1 and 2 hold the title and size, so projections
        // must keep this order.
        return getCursorMimeType(path, cursor, 3);
    }

    private String getCursorMimeType(String path, Cursor cursor, int index) {
        String mimeType = cursor.getString(index);

        // A missing mime type is logged and returned as null.
        if (mimeType == null) {
            log.warning("getCursorMimeType: missing mime-type for cursor item");
        } else if ("audio/mp3".equals(mimeType.toLowerCase(Locale.US))) {
            mimeType = "audio/mpeg";
        } else if (isHuaweiNougatOrLater && "audio/quicktime".equals(mimeType)) {
            // Huawei media store reports audio/quicktime: treat it as FLAC
            mimeType = "audio/x-flac";
            log.warning("getCursorMimeType: workaround wrong mime-type audio/quicktime => " + mimeType);
        } else if (path != null && "audio/mpeg".equals(mimeType) && !"mp3".equals(CommonUtils.extensionOf(path))) {
            // media store may report audio/mpeg for files that are not mp3: use the mime-type of the file extension
            String originalMimeType = mimeType;
            mimeType = MimeTypeUtils.getMimeType(path);
            log.warning(String.format("getCursorMimeType: fixed wrong mime-type from Media Store: %s => %s", originalMimeType, mimeType));
        }

        return mimeType;
    }

    private Long getCursorSize(Cursor cursor) {
        long size = cursor.getLong(2);
        // A zero or negative size becomes null, so the Res is built without a size.
        if (size <= 0) {
            return null;
        }
        return size;
    }

    private String getCursorTitle(Cursor cursor) {
        return cursor.getString(1);
    }

    private String getParentId(String id) {
        return CommonUtils.parentPath(id);
    }

    private void handleGetCaptionInfoSecHeader(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response, File file, String mimeType) {

        // Only video mime types get caption headers. The request must also carry
        // getcaptioninfo.sec or getcaptioninfoex.sec equal to "1".
        if (!mimeType.startsWith("video")) {
            return;
        }

        String getCaptionInfo = request.getHeader("getcaptioninfo.sec");
        String getCaptionInfoEx = request.getHeader("getcaptioninfoex.sec");

        if (!"1".equals(getCaptionInfo) && !"1".equals(getCaptionInfoEx)) {
            log.info("getCaptionInfo or getCaptionInfoEx not found");
            return;
        }

        if (request.getLocalAddr() == null) {
            log.info("no local addr found");
            return;
        }

        String subtitleUrl = null;
        // A local file gets its subtitle via SubtitleUtils. Without a file, the subtitle is
        // matched by the full request URL instead.
        if (file != null) {
            File subtitleFile = com.evvera.android.bubbleupnp.AppUtils.resolveMediaFile(file);
            if (subtitleFile == null) {
                log.warning(String.format("no subtitle found matching: %s", file.getPath()));
                return;
            }

            log.info(String.format("found subtitle file matching file: %s => %s", file.getPath(), subtitleFile.getPath()));
            try {
                subtitleUrl = _mediaServer.getStreamUrl(request.getLocalAddr(), shortenPath(encodeFilenameURLPath(subtitleFile.getPath())));
            } catch (IOException e) {
                log.warning("failed to get stream url: " + e);
                return;
            }
        } else {
            String uriString = request.getContextPath() + request.getServletPath();
            subtitleUrl = _mediaServer.findSubtitleUrl(uriString);
            if (subtitleUrl == null) {
                log.warning(String.format("no subtitle found matching: %s", uriString));
                return;
            }
            log.info(String.format("found subtitle url matching: %s => %s", uriString, subtitleUrl));
        }

        if (!NowPlayingPrefsActivity.isUpnpavSubtitlesEnabled()) {
            // When subtitles are disabled, the headers are withheld if any UPnP AV renderer at the
            // requesting address set a URI in the last 20 seconds.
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

        // Both headers carry the same URL whichever of the two the client asked for.
        response.setHeader("CaptionInfo.sec", subtitleUrl);
        response.setHeader("CaptionInfoEx.sec", subtitleUrl);
        log.info(String.format("CaptionInfo.sec: %s", subtitleUrl));
    }

    private List<DIDLObject> handleXboxSearch(String id, SortCriterion[] sortCriteria) throws Exception {
        ContainerHandler containerHandler = getContainerHandler(id);

        if (containerHandler == null) {
            // A null result means no handler is registered for this id.
            return null;
        }

        return containerHandler.browse2(sortCriteria);
    }

    private boolean isExcludedRemoteFile(File file) {
        if (!org.jupnp.protocol.sync.ReceivingActionContext.isRemoteRequest()) {
            return false;
        }

        for (File subDirectory : _excludedRemoteDirs) {
            // Excluded directories that no longer exist, or are not directories, are skipped
            // rather than matching nothing.
            if (!subDirectory.exists() || !subDirectory.isDirectory()) {
                continue;
            }

            try {
                if (FileUtils.directoryContains(subDirectory, file)) {
                    return true;
                }
            } catch (IOException e) {
                log.warning("directoryContains failed: " + e);
                // If the containment check fails, the file is treated as excluded.
                return true;
            }
        }
        return false;
    }

    private boolean isValidFilename(String filename) {
        // Null, empty and nonexistent names are rejected first. An existing file can still be
        // refused if it lies under an excluded remote directory.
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


    /**
     * The result is "<num in binary> - title". For example, num 2 becomes "10" before f.l is
     * applied with maxNums and '0'.
     */
    static String makeAlphaSortedStringFromNum(int num, int maxNums, String title) {
        return String.format("%s - %s", StringUtils.leftPad(Integer.toBinaryString(num), maxNums, '0'), title);
    }

    private org.eclipse.jetty.util.resource.Resource makeBitmapResource(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response, String name, Bitmap bitmap) throws Exception {
        if (bitmap == null) {
            throw new Exception("null bitmap");
        }
        try {
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, bao)) {
                throw new Exception("could not compress resized bitmap");
            }

            byte[] thumbnailData = bao.toByteArray();
            // The content features are always PNG_TN, since the data is always compressed to PNG.
            DLNAProfiles profile = DLNAProfiles.PNG_TN;
            JettyUtils.handleGetContentFeaturesHeader(request, response, profile.getContentFormat());
            return new InputStreamResource(name, new ByteArrayInputStream(thumbnailData), thumbnailData.length, profile.getContentFormat());
        } finally {
            // The bitmap is recycled on every path, including compression failure. Callers must
            // not use it after this call.
            bitmap.recycle();
        }
    }

    private Res makeContentUriRes(Uri uri, String mimeType, Long size) throws Exception {
        DLNAProtocolInfo dlnaProtocolInfo = DlnaProtocols.getProtocolInfo(mimeType);
        String extension = MimeTypeUtils.getExtension(mimeType);
        // The extension derived from the mime type is appended to the content URI before encoding,
        // so the stream URL ends in a file extension.
        String url = makeStreamUrl(encodeFilenameURLPath(String.format("%s.%s", uri.toString(), extension)));

        return new Res(dlnaProtocolInfo, size, null, null, url);
    }

    private Item makePicasaDIDLItem(Uri uri, String mimeType) throws Exception {
        Cursor cursor = _contentResolver.query(uri, new String[]{MediaColumns.DISPLAY_NAME, MediaColumns.SIZE},
                null, null, "datetaken ASC");
        AppUtils.checkCursor(cursor);
        try {
            // Only the first row of the cursor is read.
            String displayName = cursor.getString(0);
            long cursor_size = cursor.getLong(1);

            String picasaRelativePath = uri.getPath();
            // A path made only of slashes splits to an empty array, which is rejected below. Only
            // the last segment names the item.
            String[] parts = picasaRelativePath.split("/");
            if (parts.length == 0) {
                throw new Exception("Invalid Picasa URI: " + uri);
            }

            String imageName = parts[parts.length - 1];
            String filename = "Picasa/" + imageName;

            String res_url = makeStreamUrl(picasaRelativePath);
            DLNAProtocolInfo dlnaProtocolInfo = DlnaProtocols.getProtocolInfo(mimeType);

            Photo item = new Photo(filename, "Picasa", displayName, null, "Picasa",
                    new Res(dlnaProtocolInfo, cursor_size, null, null, res_url));
            MediaItemMetadata.addAlbumArtUri(item, makeStreamUrl("/picasathumbgen" + picasaRelativePath), DLNAProfiles.PNG_TN);
            return item;
        } finally {
            cursor.close();
        }
    }

    private String makeStreamUrl(Uri uri, long id, String filename) {
        String extension = filename != null ? CommonUtils.extensionOf(filename) : null;
        // For example, a uri path "/external/audio/media", id 42 and filename "a.flac" give
        // "/external/audio/media/42.flac". A null filename, or one without an extension, adds no
        // suffix.
        return makeStreamUrl(uri.getPath() + "/" + id + (extension == null ? "" : "." + extension));
    }

    private List<DIDLObject> presentSearchResults(List<DIDLObject> localObjects, List<DIDLObject> tidalObjects, List<DIDLObject> qobuzObjects, List<CloudSearchResult> cloudSearchResults) {
        List<DIDLObject> objects = new ArrayList<DIDLObject>();

        if (org.jupnp.protocol.sync.ReceivingActionContext.isRemoteRequest()) {
            objects.addAll(localObjects);
            if (cloudSearchResults != null) {
                for (CloudSearchResult cloudSearchResult : cloudSearchResults) {
                    objects.addAll(cloudSearchResult.items);
                }
            }

            // In this mode the tidal and qobuz lists are ignored. Local and cloud results are
            // merged into one list sorted by title.
            Collections.sort(objects, DIDLOBJECT_TITLE_COLLATOR);

        } else {
            Collections.sort(localObjects, DIDLOBJECT_TITLE_COLLATOR);
            ResultSection localSection = new ResultSection(_context.getString(R.string.local), localObjects);
            ResultSection qobuzSection = new ResultSection(_context.getString(R.string.qobuz), qobuzObjects);
            ResultSection tidalSection = new ResultSection(_context.getString(R.string.tidal), tidalObjects);

            List<ResultSection> subsections = new ArrayList<>(Arrays.asList(qobuzSection, tidalSection));

            if (cloudSearchResults != null) {
                for (CloudSearchResult cloudSearchResult : cloudSearchResults) {
                    ContainerHandler containerHandler = getContainerHandler(cloudSearchResult.handlerId);
                    // A cloud result is only shown when its handler exists and reports a positive
                    // child count. That count is the key into cloudNameResIdsFromContentFlag for
                    // the section name.
                    if (containerHandler != null && containerHandler.getChildCount() > 0) {
                        subsections.add(new ResultSection(BubbleUpnpApp.getInstance2().getString(
                                cloudNameResIdsFromContentFlag.get(containerHandler.getChildCount())), cloudSearchResult.items));
                    }
                }
            }

            // Cloud sections are ordered by ascending item count. The local section is inserted at
            // index 0 afterwards, so it always comes first.
            Collections.sort(subsections, new Comparator<ResultSection>() {
                @Override
                public int compare(ResultSection o1, ResultSection o2) {
                    return Integer.compare(o1.items.size(), o2.items.size());
                }
            });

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

}
