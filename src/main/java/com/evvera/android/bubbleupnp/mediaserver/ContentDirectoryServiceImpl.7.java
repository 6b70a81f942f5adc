package com.evvera.android.bubbleupnp.mediaserver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;

import com.evvera.android.bubbleupnp.AndroidUpnpService;
import com.evvera.android.bubbleupnp.AppUtils;
import com.evvera.android.bubbleupnp.BubbleUpnpApp;
import com.real1.bebin2tv.R;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import app.audio.AudioFormats;
import app.audio.CommonUtils;
import app.audio.MediaFormats;
import app.audio.MimeTypeUtils;
import app.audio.ImageFormats;
import app.upnp.dlna.DlnaProtocols;

import org.jupnp.support.model.BrowseResult;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.dlna.DLNAProfiles;
import org.jupnp.support.model.dlna.DLNAProtocolInfo;
import org.jupnp.support.model.item.ImageItem;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.item.MusicTrack;
import org.jupnp.support.model.item.VideoItem;

import org.jupnp.support.contentdirectory.AbstractContentDirectoryService;

/**
 * Content directory service that answers Search requests through the registered SearchQuery list
 * first, and hands anything no query claims to the inherited search.
 */
public class ContentDirectoryServiceImpl extends AbstractContentDirectoryService {

    private static final Logger log = Logger.getLogger(ContentDirectoryServiceImpl.class.getName());
    public static Uri PICASA_CONTENT_URI = null;
    static AppUtils.ItemFilter substringTitleFilter;
    BroadcastReceiver _externalStorageReceiver;
    protected String _externalStorageRoot;
    Callback2 _listener;
    BroadcastReceiver _usbStorageReceiver;
    /**
     * new Handler() binds to the Looper of the thread that builds this object, so that thread must
     * have one. The delayed USB refresh runs on it.
     */
    final Handler _handler = new Handler();
    /**
     * Order matters: search() uses the first query whose extractGroup returns non-null.
     */
    final List<SearchQuery> _searchQueries = new ArrayList<SearchQuery>();
    protected final AndroidUpnpService _context;
    protected int _contentFlags = 130952;
    protected boolean _isFSL = true;
    protected final LocalMediaServer _mediaServer;
    private List<File> _excludedRemoteDirs = new ArrayList<>();
    boolean _externalStorageAvailable = false;
    boolean _isMusicFolderAtRoot = false;

    Map<String, String> _shortenPaths = new HashMap<>();

    class AllAlbumsHandler extends AlbumContainerHandler {

        public AllAlbumsHandler(String id) {
            super(id);
        }

        @Override
        public List<DIDLObject> browse2(SortCriterion[] orderBy) throws Exception {
            List<DIDLObject> ret = super.browse2(orderBy);

            // The id is derived from the parent, e.g. parent "music/artists/5" gives
            // "music/artists/5/AllAlbums".
            Container allAlbumsContainer = new Container(
                    containerId + "/AllAlbums",
                    containerId,
                    String.format("[%s]", BubbleUpnpApp.getInstance().getString(R.string.all_allbums)),
                    null,
                    CONTAINER_CLASS,
                    null
            );

            addContainer(ret, allAlbumsContainer, new AlbumsHandler(allAlbumsContainer.getId()) {
                @Override
                public List<DIDLObject> browse2(SortCriterion[] orderBy) throws Exception {
                    List<DIDLObject> ret = super.browse2(orderBy);
                    // Only the children of the all-albums container are re-sorted by creator. The
                    // parent's own listing keeps the order from super.browse2.
                    Collections.sort(ret, DIDLOBJECT_CREATOR_COLLATOR);
                    return ret;
                }
            });

            // Inserted at index 0 so the bracketed entry comes before every album returned by
            // super.
            ret.add(0, allAlbumsContainer);
            return ret;
        }
    }

    public interface Callback2 {
        void onContentChanged();
    }
    
    protected class RootFolderSearch extends SearchQuery {

        public RootFolderSearch(String pattern) throws PatternSyntaxException {
            super(pattern);
        }

        @Override
        public String extractGroup(String searchCriteria) {
            // This is a plain prefix test on the raw pattern text, not a regex match. Returning ""
            // rather than null is what tells search() the query matched.
            if (searchCriteria.startsWith(regex)) {
                return "";
            }
            return null;
        }

        @Override
        public List<DIDLObject> browseItems(String containerId, String groupIdx, SortCriterion[] orderBy) throws Exception {
            // Always lists container "0", whatever containerId or group was requested.
            ContainerHandler handler = new FolderHandler("0");

            return handler.browse2(orderBy);
        }
    }

    protected abstract class SearchQuery {
        protected Pattern compiledPattern;
        protected String regex;

        public SearchQuery(String pattern) {
            this.regex = pattern;
        }

        // returns the first capture group of the criteria, or null when the pattern does not match
        public String extractGroup(String searchCriteria) {
            // The pattern is compiled lazily on first use. If it fails to compile, compiledPattern
            // stays null, so each later call retries, logs again and reports no match.
            if (compiledPattern == null) {
                try {
                    this.compiledPattern = Pattern.compile(regex);
                } catch (PatternSyntaxException ex) {
                    log.warning(String.format("cannot compile pattern: %s: %s", regex, ex));
                    return null;
                }
            }

            Matcher matcher = compiledPattern.matcher(searchCriteria);
            if (!matcher.find())
                return null;
            // A pattern with no capture group can never match through this method, even when
            // find() succeeds.
            if (matcher.groupCount() < 1)
                return null;
            return matcher.group(1);
        }

        protected abstract List<DIDLObject> browseItems(String containerId, String group, SortCriterion[] orderBy) throws Exception;
    }

    protected class VideoTitleSearchQuery extends SearchQuery {

        public VideoTitleSearchQuery() {
            // Group 1 is the searched title. For example, ...dc:title contains "abc") yields
            // "abc".
            super("\\(upnp:class derivedfrom \"object.item.videoItem\" and dc:title contains \"(.*)\"\\)");
        }

        @Override
        public List<DIDLObject> browseItems(String containerId, String group, SortCriterion[] orderBy) throws Exception {
            String searchedText =  group;
            // sqlEscapeString quotes the value, so "abc" becomes title LIKE '%abc%', a substring
            // match on the MediaStore title.
            String filterClause = String.format("%s LIKE %s", MediaStore.MediaColumns.TITLE, DatabaseUtils.sqlEscapeString("%" + searchedText + "%"));
            List<DIDLObject> localResults = new FolderHandler("0", filterClause).browse2(orderBy);
            List<CloudSearchResult> cloudSearchResults = doCloudSearch(searchedText, new AppUtils.ItemFilter() {
                @Override
                public boolean accept(DIDLObject object, String search) {
                    // Cloud results are limited to video items before the title check is applied.
                    if (!(object instanceof VideoItem)) {
                        return false;
                    }
                    return substringTitleFilter.accept(object, search);
                }
            });
            return presentSearchResults(localResults, Collections.<DIDLObject>emptyList(), Collections.<DIDLObject>emptyList(), cloudSearchResults);
        }
    }
    
    protected class ImageContainerSearch extends SearchQuery {

        public ImageContainerSearch(String pattern) throws PatternSyntaxException {
            super(pattern);
        }

        @Override
        public String extractGroup(String searchCriteria) {
            // Prefix test as in RootFolderSearch. "" signals a match with no captured group.
            if (searchCriteria.startsWith(regex)) {
                return "";
            }
            return null;
        }

        @Override
        public List<DIDLObject> browseItems(String containerId, String group, SortCriterion[] orderBy) throws Exception {
            List<DIDLObject> results = new ArrayList<DIDLObject>();

            // Every image bucket is expanded into its items, and the results are concatenated in
            // bucket order. orderBy is ignored here and null is passed down.
            for (DIDLObject object : new ImageBucketsHandler(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPath(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI).browse2(null)) {
                ContainerHandler handler = getContainerHandler(object.getId());
                // A bucket without a registered handler is skipped, so its images are absent from
                // the results.
                if (handler == null) {
                    log.warning("cannot find container handler for id: " + object.getId());
                    continue;
                }
                results.addAll(handler.browse2(null));
            }
            return results;
        }
    }

    public abstract static class ContainerHandler {
        protected String containerId;

        public ContainerHandler() {
        }

        public ContainerHandler(String id) {
            this.containerId = id;
        }

        public int getChildCount() {
            // -1 means the child count is unknown. Subclasses override this when they can count
            // cheaply.
            return -1;
        }

        public abstract List<DIDLObject> browse2(SortCriterion[] orderBy) throws Exception;

        public String getId2() {
            return containerId;
        }

        public void setId(String id) {
            containerId = id;
        }

        protected boolean isAccessAllowed() {
            if (org.jupnp.protocol.sync.ReceivingActionContext.isRemoteRequest() && !org.jupnp.protocol.sync.ReceivingActionContext.isAppClientRequest()) {
                return false;
            }
            return true;
        }
    }

    protected class AudioContainerHandler extends AudioCursorHandler {
        Uri contentUri;
        String selection;

        public AudioContainerHandler(String id) {
            this(id, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        }

        public AudioContainerHandler(String id, Uri contentUri) {
            this(id, contentUri, null);
        }

        public AudioContainerHandler(String id, Uri contentUri, String selection) {
            super(id);
            this.contentUri = contentUri;
            this.selection = selection;
        }

        @Override
        protected Cursor queryCursor() {
            // Rows are always ordered by title ascending, whatever SortCriterion the caller
            // passes.
            return _contentResolver.query(contentUri, mediaItemProjection, selection, null, "title ASC");
        }
    }

    public void shutdown() {
        stopWatchingExternalStorage();
    }

    // maps a short .srt path to the full path so it can be resolved later
    public String shortenPath(String path) {
        // The key depends only on the path's hash code; a hash of 42 gives "/shorten/42.srt".
        // Paths with equal hash codes share a key, and the later call replaces the earlier entry.
        String bogusURI = java.lang.String.format(Locale.ROOT, "%s%d.srt", "/shorten/", path.hashCode());
        _shortenPaths.put(bogusURI, path);
        return bogusURI;
    }

    public Item makeContentDIDLItem(Uri uri, String mime) throws Exception {

        String uriAuthority = uri.getAuthority();

        // Rewrites only when the Picasa authority is known and differs from the gallery one, so a
        // URI that already carries the Picasa authority is left alone.
        if (PICASA_CONTENT_URI != null && "com.android.gallery3d.provider".equals(uriAuthority)
                && !PICASA_CONTENT_URI.getAuthority().equals(uriAuthority)) {
            // rewrite the gallery3d authority to the Picasa provider's one
            uri = Uri.parse(uri.toString().replace("com.android.gallery3d.provider", PICASA_CONTENT_URI.getAuthority()));
            uriAuthority = PICASA_CONTENT_URI.getAuthority();
            log.warning("makeContentDIDLItem: fixed bogus picasa authority");
        }
        // URIs with the "media" authority are not built directly. They are resolved further down
        // through the MediaStore handlers.
        boolean isMediaAuthority = "media".equals(uriAuthority);

        // Mime lookup order: the caller's value, then the content provider, then the file name
        // taken from the path segments. An IllegalStateException from the provider counts as
        // unknown.
        if (mime == null) {
            try {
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

        // For other authorities the title comes from the document source's name. Without a source,
        // it comes from the URI's display path, and size stays null.
        if (!isMediaAuthority) {

            mediaSource = androidx.documentfile.provider.DocumentFile.fromSingleUri(BubbleUpnpApp.getInstance(), uri);
            if (mediaSource == null) {
                title = CommonUtils.fileNameOf(AppUtils.getDisplayPath(uri.toString()));
            } else {
                title = mediaSource.getName();
                size = mediaSource.length();
            }

            // without persistent access, non-video content is copied to a cache file
            if (!com.evvera.android.utils.AppUtils.takePersistableUriPermission2(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    && !MediaFormats.isVideoMimeType(mime)) {

                // With no external cache dir, the copy is skipped and the content URI is streamed
                // as-is below.
                File localCacheDir = BubbleUpnpApp.getInstance().getExternalCacheDir();
                if (localCacheDir == null) {
                    log.warning("makeContentDIDLItem: getExternalCacheDir() is null");
                }
                else {
                    InputStream is = BubbleUpnpApp.getInstance().getContentResolver().openInputStream(uri);
                    // A stream reporting 0 available bytes is not copied and falls through to the
                    // content-URI item.
                    if (is.available() > 0) {
                        String ext = MimeTypeUtils.getExtension(mime);
                        // The cache file is named from the URI's hash code plus the mime's
                        // extension, e.g. "42.jpg". The same URI therefore reuses the same file.
                        String filename = String.valueOf(uri.hashCode());
                        if (ext != null) {
                            filename += "." + ext;
                        }
                        File outTmpFile = new File(localCacheDir, filename);

                        log.severe("makeContentDIDLItem: " + outTmpFile.getPath());

                        org.apache.commons.io.FileUtils.copyInputStreamToFile(is, outTmpFile);
                        Item item = makeFileDIDLItem(outTmpFile.getPath(), mime, null, title, null);
                        // The id is reset to the content URI so the item is identified by what the
                        // caller passed, not by the cache path.
                        item.setId(uri.toString());
                        return item;
                    } else {
                        log.info("makeContentDIDLItem: stream has no size, not converting to File");
                    }
                }
            }
        }

        ContainerHandler handler;

        // Audio is tested before video and video before image, so a mime matched by an earlier
        // test never reaches a later branch.
        if (AudioFormats.isKnownMime(mime)) {
            if (!isMediaAuthority) {
                Res res = makeContentUriRes(uri, mime, size);
                // Items built from non-media URIs get "0" as their parent id.
                MusicTrack item = new MusicTrack(uri.toString(), "0", title, (String) null, (String) null, (String) null, new Res[]{res});
                if (mediaSource != null) {
                    MediaItemMetadata.extractItemMetadataAsync(mediaSource, item, res);

                    File embeddedPicture = MediaItemMetadata.extractEmbeddedPicture(item);
                    if (embeddedPicture != null)
                        addDIDLObjectFileCover(item, embeddedPicture);
                }
                return item;
            } else {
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
                if (PICASA_CONTENT_URI != null && PICASA_CONTENT_URI.getAuthority().equals(uriAuthority)) {
                    return makePicasaDIDLItem(uri, mime);
                }
                return new org.jupnp.support.model.item.ImageItem(uri.toString(), "0", title, null, makeContentUriRes(uri, mime, size));

            } else {
                handler = new BucketImagesHandler("parent", uri);
            }
        } else throw new Exception("unmanaged mime-type: " + mime);

        // For media URIs the handler queries that URI and only the first row is used. An empty
        // result makes get(0) throw.
        return (Item) handler.browse2(null).get(0);
    }

    public Item makeFileDIDLItem(String filePath, String mime, String albumArtURI, String albumArtFileName, File srtFile) throws Exception {
        File file = new File(filePath);
        if (!file.exists()) {
            throw new Exception(String.format("file does not exist: %s", filePath));
        }

        File parentFile = file.getParentFile();
        String id = file.getPath();
        // A path with no parent directory gets "/" as its parent id.
        String parentId = parentFile == null ? "/" : parentFile.getPath();

        if (mime == null) {
            mime = MimeTypeUtils.getMimeType(file.getName());
            if (mime == null)
                throw new Exception("cannot get file mime-type");
        }
        DLNAProtocolInfo protocolInfo = DlnaProtocols.getProtocolInfo(mime);


        String uri = encodeFilenameURLPath(file.getPath());

        String streamUrl = makeStreamUrl(uri);
        Res res = new Res(protocolInfo, file.length(), null, null, streamUrl);
        Item didlItem = null;

        if (AudioFormats.isKnownMime(mime))
            didlItem = new MusicTrack(id, parentId, albumArtFileName, albumArtURI, null, albumArtURI, res);

        else if (MediaFormats.isVideoMimeType(mime))
        {
            didlItem = new VideoItem(id, parentId, albumArtFileName, albumArtURI, res);
            addVideoItemSubtitle((VideoItem) didlItem, file, srtFile);
       }

        else if (ImageFormats.isImageMimeType(mime))
        {
            didlItem = new ImageItem(id, parentId, albumArtFileName, albumArtURI, res);
            // The thumbnail URL streams the same encoded path under "/thumbgen". It is added only
            // when a URL comes back.
            String thumbUri = makeStreamUrl("/thumbgen" + uri);
            if (thumbUri != null)
                MediaItemMetadata.addAlbumArtUri((ImageItem) didlItem, thumbUri, DLNAProfiles.PNG_TN);
        }

        // didlItem stays null only when no audio, video or image test matched, which leads to the
        // exception below.
        if (didlItem != null) {
            MediaItemMetadata.extractMetadataFromFile(file, didlItem, res);
            return didlItem;
        }

        throw new Exception("unmanaged mime-type: " + mime);
    }

    public String makeStreamUrl(File file) throws IOException {
        String uri = encodeFilenameURLPath(file.getPath());
        return makeStreamUrl(uri);
    }

    public String makeStreamUrl(String uri) {
        return _mediaServer.toStreamUrl(uri);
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

        // Blank criteria are rejected before any access check or query runs.
        if (org.apache.commons.lang3.StringUtils.isEmpty(searchCriteria))
            throw new org.jupnp.support.contentdirectory.ContentDirectoryException(org.jupnp.support.contentdirectory.ContentDirectoryErrorCode.CANNOT_PROCESS, "Emtpy search criteria");

        try {
            checkAction();
            BrowseResult result;
            // A non-null result from the remote-client check is returned unchanged, and no search
            // is performed.
            if ((result = checkAllowedRemoteClient(containerId)) != null)
                return result;

            long beginTime = SystemClock.uptimeMillis();
            List<DIDLObject> objs = null;

            if (!org.jupnp.protocol.sync.ReceivingActionContext.isXbox360Request()) {
                for (SearchQuery query : _searchQueries) {
                    String group = query.extractGroup(searchCriteria);
                    if (group == null)
                        continue;
                    objs = query.browseItems(containerId, group, orderby);
                    break;
                }
                // When no query matched, the request either fails here or, after the warning, goes
                // to the inherited search.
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
                // Filtering happens before paging, so the returned counts reflect the filtered
                // list.
                if (org.jupnp.protocol.sync.ReceivingActionContext.isRemoteRequest()) {
                    objs = filterSearchResultsRemote(objs);
                }
                result = filterBrowseResult(null, objs, startIndex, maxCount);
            }

            long timeElapsed = SystemClock.uptimeMillis() - beginTime;

            log.info(String.format(Locale.US, "search found %d/%d items in %dms",
                    result.getCountLong(), result.getTotalMatchesLong(), timeElapsed));

            return result;
        } catch (Exception ex) {
            log.warning("Search error: " + ex);
            org.seamless.util.Exceptions.restoreInterrupt(ex);
            // Any other exception is wrapped with CANNOT_PROCESS and its message, or "" when it
            // has none. That way callers see only one exception type.
            if (!(ex instanceof org.jupnp.support.contentdirectory.ContentDirectoryException))
                throw new org.jupnp.support.contentdirectory.ContentDirectoryException(org.jupnp.support.contentdirectory.ContentDirectoryErrorCode.CANNOT_PROCESS, ex.getMessage() != null ? ex.getMessage() : "");
            throw (org.jupnp.support.contentdirectory.ContentDirectoryException) ex;
        }
    }

    public void setContentFlags(int contentFlags) {
        this._contentFlags = contentFlags;
        // Handlers are rebuilt and cached queries dropped before listeners are told, so a listener
        // that re-browses sees the new flags.
        createXbox360ContainerHandlers();
        invalidateCachedSearchQueries();
        fireRootContentChanged();
    }

    public void setExcludedRemoteDirs(List<File> excludedDirs) {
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
        _externalStorageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                log.info(intent.toString());
                com.evvera.android.utils.AppUtils.logIntentExtras(intent);

                updateExternalStorageState(intent.getData());
            }
        };
        IntentFilter filter = new IntentFilter();
        // Media mount broadcasts carry a file: data URI. Without this scheme the filter would not
        // match them.
        filter.addDataScheme("file");
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        _context.registerReceiver(_externalStorageReceiver, filter);
        // The state is read once right away instead of waiting for the first broadcast.
        updateExternalStorageState(null);

        // The USB receiver is registered only on Nougat or later. stopWatchingExternalStorage
        // checks the same condition when unregistering.
        if (com.evvera.android.utils.AppUtils.isNougatOrLater()) {
            _usbStorageReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    log.info(intent.toString());
                    com.evvera.android.utils.AppUtils.logIntentExtras(intent);

                    // refresh the root when a USB mass storage device is attached or detached
                    boolean isMassStorage = false;
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // A device counts as mass storage if its device class says so, or, for
                    // per-interface devices, if any one interface does.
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
                        // Each matching attach or detach posts its own root refresh, 5000 ms later
                        // rather than on receipt.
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
        // Storage counts as available only with a known root and a mounted or mounted-read-only
        // state.
        _externalStorageAvailable = _externalStorageRoot != null && (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
        log.info(String.format("external storage available: %s, root directory: %s, state: %s, path: %s",
                _externalStorageAvailable, _externalStorageRoot, state, uri));

        // Listeners are notified when availability flips, or when the broadcast path is a USB
        // mount path even though availability did not change.
        if (lastTime != _externalStorageAvailable || (uri != null && com.evvera.android.utils.StorageVolumeFinder.USB_MOUNT_PATHS.contains(uri.getPath())))
            fireRootContentChanged();
    }

}
