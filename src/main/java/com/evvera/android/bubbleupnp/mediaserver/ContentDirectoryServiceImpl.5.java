package com.evvera.android.bubbleupnp.mediaserver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;

import com.evvera.android.bubbleupnp.AndroidUpnpService;
import com.evvera.android.bubbleupnp.AppUtils;
import com.evvera.android.bubbleupnp.BubbleUpnpApp;
import com.evvera.android.bubbleupnp.mediaserver.prefs.GooglePhotosPrefsActivity;
import com.evvera.android.utils.BaseApplication;
import com.evvera.android.utils.FileUtils;
import com.real1.bebin2tv.R;

import audio.player.AudioPlayer;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.regex.PatternSyntaxException;

import app.upnp.dlna.DlnaProtocols;
import app.audio.AudioFormats;
import app.audio.CommonUtils;
import app.audio.MediaFormats;
import app.audio.MimeTypeUtils;
import app.audio.ImageFormats;

import org.jupnp.support.contentdirectory.AbstractContentDirectoryService;
import org.jupnp.support.contentdirectory.ContentDirectoryErrorCode;
import org.jupnp.support.contentdirectory.ContentDirectoryException;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.BrowseResult;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.PersonWithRole;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.container.PlaylistContainer;
import org.jupnp.support.model.container.StorageFolder;
import org.jupnp.support.model.dlna.DLNAProfiles;
import org.jupnp.support.model.dlna.DLNAProtocolInfo;
import org.jupnp.support.model.item.ImageItem;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.item.MusicTrack;
import org.jupnp.support.model.item.VideoItem;

import org.apache.commons.lang3.StringUtils;

public class ContentDirectoryServiceImpl extends AbstractContentDirectoryService {

	private static final Logger log = Logger.getLogger(ContentDirectoryServiceImpl.class.getName());

	protected final AndroidUpnpService _context;

	public static final DIDLObject.Class CONTAINER_CLASS = new DIDLObject.Class("object.container");

	Callback2 _listener;

	ConcurrentHashMap<String, DIDLObject> _didlObjects = new ConcurrentHashMap<String, DIDLObject>();

    protected class AllTracksSearch extends SearchQuery {
        public AllTracksSearch(String regex) throws PatternSyntaxException {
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

            ImageBucketsHandler imageBucketsHandler = new ImageBucketsHandler(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPath(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            for (DIDLObject object : imageBucketsHandler.browse2(null)) {
                ContainerHandler handler = getContainerHandler(object.getId());
                if (handler == null) {
                    log.warning("cannot find container handler for id: " + object.getId());
                }
                items.addAll(handler.browse2(null));
            }

            return items;
        }
    }

    protected class CachingHandler extends ContainerHandler {

        List<DIDLObject> cachedItems;
        ContainerHandler source;
        int cacheTimeMs;

        public CachingHandler(ContainerHandler source) {
            this(source, 60 * 1000);
        }

        public CachingHandler(ContainerHandler source, int cacheTimeMs) {
            super(source.getId2());
            this.source = source;
            this.cacheTimeMs = cacheTimeMs;
        }

        @Override
        public synchronized List<DIDLObject> browse2(SortCriterion[] orderby) throws Exception {
            List<DIDLObject> items = cachedItems;
            if (items == null) {
                items = source.browse2(orderby);
                this.cachedItems = items;
                if (cacheTimeMs > 0) {
                    _handler.postDelayed(this::clearCache, cacheTimeMs);
                }
            }
            return items;
        }

        public synchronized void clearCache() {
            cachedItems = null;
        }
    }

    protected class PlaylistHandler extends AbstractMediaQueryBrowser {

        PlaylistHandler(String containerId) {
            super(containerId, PlaylistContainer.CLASS, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, MediaStore.Audio.Playlists.NAME, null);
        }

        PlaylistHandler(String containerId, Uri uri) {
            super(containerId, PlaylistContainer.CLASS, uri, MediaStore.Audio.Playlists.NAME, null);
        }

        @Override
        protected ContainerHandler createChildBrowser(Container container, long id) {
            Uri playlistUri = MediaStore.Audio.Playlists.Members.getContentUri("external", id);

            return new AudioContainerHandler(container.getId(), playlistUri) {
                @Override
                protected Cursor queryCursor() {
                    return _contentResolver.query(uri, playlistMediaItemProjection, selection, null, "play_order ASC");
                }
            };
        }
    }

    public abstract static class ContainerHandler {
        protected String containerId;

        public ContainerHandler() {
        }

        public int getChildCount() {
            return -1;
        }

        public ContainerHandler(String containerId) {
            this.containerId = containerId;
        }

        public String getId2() {
            return containerId;
        }

        public abstract List<DIDLObject> browse2(SortCriterion[] orderby) throws Exception;

        public void setId(String containerId) {
            this.containerId = containerId;
        }

        protected boolean isAccessAllowed() {
            return !org.jupnp.protocol.sync.ReceivingActionContext.isRemoteRequest() || org.jupnp.protocol.sync.ReceivingActionContext.isAppClientRequest();
        }
    }

    @Override
    public BrowseResult browse(String objectId, BrowseFlag browseFlag, String filter, long startingIndex, long
            requestedCount, SortCriterion[] orderby) throws ContentDirectoryException {

		String userAgent = org.jupnp.protocol.sync.ReceivingActionContext.getRequestUserAgent();
		if (userAgent != null)
			log.info("User-Agent: " + userAgent);

        log.info("ObjectID: " + objectId);
        log.info("BrowseFlag: " + browseFlag);
        log.info("StartingIndex: " + startingIndex);
        log.info("RequestedCount: " + requestedCount);
        log.info("Filter: " + filter);

        if(StringUtils.isEmpty(objectId))
            throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, "empty object id");

		DIDLContent rootCdsContent = new DIDLContent();

		try {

            long start = SystemClock.uptimeMillis();
            BrowseResult result;

            checkAction();

			if (browseFlag == null) {
                browseFlag = BrowseFlag.DIRECT_CHILDREN;
                log.warning("null BrowseFlag, forced BrowseDirectChildren");
            }

            if (!"0".equals(objectId) && !browseFlag.equals(BrowseFlag.METADATA)) {
                if (objectId.endsWith("/error_message"))
                    throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, _context.getString(R.string.not_a_valid_folder));

            	result = checkAllowedRemoteClient(objectId);
                if (result != null)
                    return result;
            }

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

                    if(objectId.startsWith("video/"))
                        containerBrowser = new BucketsHandler("video", MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                    else if(objectId.startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPath()))
                        containerBrowser = new ImageBucketsHandler(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPath(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    else if(objectId.startsWith(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI.getPath())) {
                        Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI.buildUpon().path(objectId).build();
                        containerBrowser = new AlbumsHandler(getParentId(objectId), uri);
                    } else if(objectId.startsWith(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI.getPath())) {
                        Uri uri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI.buildUpon().path(objectId).build();
                        containerBrowser = new AlbumContainerHandler(getParentId(objectId), uri);
                    }  else if(objectId.startsWith(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI.getPath()))
                        containerBrowser = new GenresBrowser(getParentId(objectId));
                    else if(objectId.startsWith(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI.getPath())) {
                        Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI.buildUpon().path(objectId).build();
                        containerBrowser = new PlaylistHandler(getParentId(objectId), uri);
                    } else if(objectId.startsWith("skydrive://")) {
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
                    } else if(com.evvera.android.utils.AppUtils.isNougatOrLater() && FileUtils.isExternalStorageUri(Uri.parse(objectId))) {
                        // walk the document tree down to the folder named by the object id
                        String parts[] = StringUtils.split(org.jupnp.util.URIUtil.percentDecode(objectId), ":");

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
                                    String volumeId = uri.getPath().substring(6, 15);
                                    handler = new LocalFolderContainer(this, volumeId, mediaSource);
                                }
                            }
                        }
                    } else if(new File(objectId).isDirectory()) {
                        handler = new FolderDirectoryContainer(this, objectId);
                    }

                    if(containerBrowser != null) {
                        containerBrowser.browse2(null);
                        handler = getContainerHandler(objectId);
                    }

                    if (handler == null)
                        throw new ContentDirectoryException(ContentDirectoryErrorCode.NO_SUCH_OBJECT, "cannot find container id=" + objectId);
                }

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
        if (!AppUtils.hasReadStoragePermission()) {
            log.warning("checkReadExternalStoragePerm: perm not granted for container id: " + containerHandler.getId2());
            if (org.jupnp.protocol.sync.ReceivingActionContext.isRemoteRequest())
                return genNeedReadExternalStoragePerm(containerHandler.getId2());
            return new ArrayList<DIDLObject>();
        }

        return null;
    }

    DIDLObject fileToDIDLObject(androidx.documentfile.provider.DocumentFile source, String parentId, boolean doMetadata, List<androidx.documentfile.provider.DocumentFile> subtitleFiles) throws Exception {
        String id = source.getUri().toString();
        String title = source.getName();
        boolean isFolder = source.isDirectory();

        if (isFolder)
            return new StorageFolder(id, parentId, title, null, null, null);

        if (AudioPlayer.getInstance().getPlaylistParser(title) != null) {
            PlaylistContainer container = new PlaylistContainer(
                    id,
                    parentId, CommonUtils.withoutExtension(title),
                    null, null);
            return container;
        }

        String contentType = MimeTypeUtils.getMimeType(source.getName());
        if (contentType == null)
            return null;

        Item item = null;
        Res res = makeContentUriRes(source.getUri(), contentType, null);

        if (AudioFormats.isKnownMime(contentType)) {
            item = new MusicTrack(id, parentId, title, null, null,
                    (PersonWithRole) null, new Res[]{res});
        }

        if (!BubbleUpnpApp.getInstance().isLegacyAndroid()) {
            if (MediaFormats.isVideoMimeType(contentType)) {
                VideoItem videoItem = new VideoItem(id, parentId, title, null, res);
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

        if (doMetadata && item != null)
            MediaItemMetadata.extractItemMetadataAsync(source, item, res);

        return item;
    }

    DIDLObject fileToDIDLObject(File file, String parentId, boolean doMetadata, List<File> subtitleFiles) throws Exception {
        String id = file.getAbsolutePath();
        String title = file.getName();
        boolean isFolder = file.isDirectory();

        if (isFolder) {
            String children2[] = file.list();
            Integer childCount = children2 != null ? children2.length : null;
            return new StorageFolder(id, parentId, title, null, childCount, null);
        }

        if (AudioPlayer.getInstance().getPlaylistParser(file.getName()) != null) {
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

        if (doMetadata && item != null)
            MediaItemMetadata.extractMetadataFromFile(file, item, res);

        return item;
    }

    public void fireRootContentChanged() {
        if (_listener != null) {
            log.info("fireRootContentChanged");
            _listener.onContentChanged();
        }
    }

    public List<DIDLObject> genErrorMessageItem(String parentId, String errorMessage) {
        return genErrorMessageItem(parentId, errorMessage, null);
    }

    public List<DIDLObject> genErrorMessageItem(String parentId, String errorMessage, String contentDirectoryErrorCode) {
        List<DIDLObject> items = new ArrayList<DIDLObject>();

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
                int linePosEnd = Math.min(linePos + maxCharsPerLine, errorMessage.length());
                String lineText = errorMessage.substring(linePos, linePosEnd).trim();
                if (addCounter) {
                    lineText = String.format(Locale.ROOT, "%d %s", line, lineText);
                }

                String id = String.format(Locale.ROOT, "%s/%d/%s", parentId, line, "unplayable_item");

                DIDLObject item;
                if ("15".equals(contentDirectoryErrorCode)) {
                    item = new VideoItem(id, parentId, lineText, null, new Res(DlnaProtocols.getProtocolInfo("video/mp4"), null, null, null, makeStreamUrl("/empty.mp4")));
                } else {
                    item = new Container(id, parentId, lineText, null, StorageFolder.CLASS, null);
                }

                items.add(item);
                if (linePosEnd >= errorMessage.length())
                    break;
                linePos = linePosEnd;
                ++line;
            }
        } else {
            Container warningContainer = new Container(parentId + "/" + "error_message", parentId, errorMessage, null, CONTAINER_CLASS, null);
            if(org.jupnp.protocol.sync.ReceivingActionContext.isRemoteRequest())
                addObjectAlbumArtPropertyWarningIcon(warningContainer);
            items.add(warningContainer);
        }

        return items;
    }

    public List<DIDLObject> genNeedReadExternalStoragePerm(String parentId) {
        return genErrorMessageItem(parentId, _context.getString(R.string.browse_need_read_external_storage_permission));
    }


    public List<DIDLObject> genNoNetworkAvailableItem(String parentContainerId) throws Exception {
        return genErrorMessageItem(parentContainerId, _context.getString(R.string.browse_no_network_error));
    }

    public List<DIDLObject> genRemoteBrowsingDisabledErrorMessageItem(String containerId, int sourceResId) {
        Context context = BubbleUpnpApp.getInstance();

        String message = context.getString(R.string.remote_browsing_disabled, Build.MODEL,
                context.getString(sourceResId),
                AppUtils.buildSettingsBreadcrumb(
                        context.getString(R.string.local_and_cloud), context.getString(R.string.configure_media_allowed_for_remote_browsing)));
        return genErrorMessageItem(containerId, message);
    }

}
