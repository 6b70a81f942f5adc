/*
 * Serves the root of the Google Photos tree and the item conversion shared by its child folders.
 * browse2 runs the access checks, then returns a "recent" container followed by one PhotoAlbum per
 * album, each registered with a GooglePhotosRecentDirectory or GooglePhotosAlbumDirectory handler.
 * The static toDIDLItem, also called by those handlers, turns a MediaItem into an image or video
 * item whose stream and thumbnail URLs point at GooglePhotosServlet paths. It also hands the item
 * to the servlet's base-URL cache.
 */
package com.evvera.android.bubbleupnp.mediaserver;

import com.evvera.android.bubbleupnp.BubbleUPnPBaseApplication;
import com.evvera.android.bubbleupnp.mediaserver.prefs.GooglePhotosPrefsActivity;
import com.evvera.android.bubbleupnp.mediaserver.prefs.MediaServerRemoteBrowsingPrefsActivity;
import com.evvera.android.bubbleupnp.mediaserver.servlet.GooglePhotosServlet;
import com.evvera.upnp.utils.didl.DIDLContainer;
import com.real1.bebin2tv.R;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import com.google.photos.types.proto.MediaItem;
import com.google.photos.types.proto.MediaMetadata;

import app.audio.MediaFormats;
import app.audio.MimeTypeUtils;
import app.audio.ImageFormats;
import app.upnp.dlna.DlnaProtocols;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.PhotoAlbum;
import org.jupnp.support.model.dlna.DLNAProfiles;
import org.jupnp.support.model.item.ImageItem;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.item.VideoItem;

import org.jupnp.protocol.sync.ReceivingActionContext;

public class GooglePhotosDirectory extends ContentDirectoryServiceImpl.ContainerHandler {
    private static final Logger logger = Logger.getLogger(GooglePhotosDirectory.class.getName());
    ContentDirectoryServiceImpl contentDirectoryService;

    public static boolean isGphotosItem(com.evvera.upnp.utils.didl.DIDLObject item) {
        return item != null && item.getId().startsWith("gphotos://");
    }

    public static boolean isGphotosObject(DIDLObject object) {
        return object != null && object.getId().startsWith("gphotos://");
    }

    /**
     * Only the exact root id matches, not albums or items below it.
     */
    public static boolean isGphotosRoot(DIDLContainer container) {
        return container != null && "gphotos://".equals(container.getId());
    }

    GooglePhotosDirectory(ContentDirectoryServiceImpl contentDirectoryService) {
        super("gphotos://");
        this.contentDirectoryService = contentDirectoryService;
    }

    /**
     * Checks run in order and each failure logs and returns null: file name, mime type, base URL,
     * extension from the mime type, then image-or-video type. The extension comes from the mime
     * type, not the file name.
     */
    static Item toDIDLItem(ContentDirectoryServiceImpl contentDirectoryService, String mountPoint, MediaItem mediaItem) {
        String extension;
        String fileName = mediaItem.getFilename();
        if (org.apache.commons.lang3.StringUtils.isEmpty(fileName)) {
            logger.warning("gphotos: discarding item with no file name, id: " + mediaItem.getId());
            return null;
        }
        String mimeType = mediaItem.getMimeType();
        if (org.apache.commons.lang3.StringUtils.isEmpty(mimeType)) {
            logger.warning("gphotos: discarding item with no mime-type, filename: " + fileName);
            return null;
        } else if (org.apache.commons.lang3.StringUtils.isEmpty(mediaItem.getBaseUrl())) {
            logger.warning("gphotos: discarding item with no base url, filename: " + fileName);
            return null;
        } else {
            extension = MimeTypeUtils.getExtension(mimeType);
            if (extension == null) {
                logger.warning("gphotos: discarding item with no ext, mime-type: " + mimeType);
                return null;
            }
            Item didlItem;
            String pathSegment;
            // The Res starts without a URL, which is set once the path segment is known. Unset
            // proto dimensions read as 0, so resolution is set only when both are positive.
            Res res = new Res(DlnaProtocols.getProtocolInfo(mimeType), null, null, null, null);
            if (mediaItem.hasMediaMetadata()) {
                MediaMetadata mediaMetadata = mediaItem.getMediaMetadata();
                if (mediaMetadata.getWidth() > 0 && mediaMetadata.getHeight() > 0) {
                    res.setResolution((int) mediaMetadata.getWidth(), (int) mediaMetadata.getHeight());
                }
            }
            String objectId = mountPoint + "/" + mediaItem.getId();
            if (ImageFormats.isImageMimeType(mimeType)) {
                didlItem = new ImageItem(objectId, mountPoint, fileName, null, res);
                ((ImageItem) didlItem).setDescription(mediaItem.getDescription());
                pathSegment = GooglePhotosServlet.getPhotoPathSegment();
            } else if (MediaFormats.isVideoMimeType(mimeType)) {
                didlItem = new VideoItem(objectId, mountPoint, fileName, null, res);
                ((VideoItem) didlItem).setDescription(mediaItem.getDescription());
                pathSegment = GooglePhotosServlet.getVideoPathSegment();
            } else {
                logger.warning("unmanaged mime-type: " + mimeType);
                return null;
            }
            // The stream URL is "<photo or video segment>/<media id>.<ext>", and the thumbnail is
            // "<thumbnail segment>/<media id>.jpg".
            res.setValue(contentDirectoryService.getMediaServer().buildUrl(String.format("%s/%s.%s", new Object[]{pathSegment, mediaItem.getId(), extension}), null, null, false));
            MediaItemMetadata.addAlbumArtUri(didlItem, contentDirectoryService.getMediaServer().buildUrl(String.format("%s/%s.jpg", new Object[]{GooglePhotosServlet.getThumbnailPathSegment(), mediaItem.getId()}), null, null, false), DLNAProfiles.JPEG_TN);
            // The built URLs carry only the media id, so the item with its base URL is passed to
            // the servlet here; an item not listed through this method never reaches that cache.
            contentDirectoryService.getMediaServer().getGooglePhotosServlet().addBaseUrlCache(mediaItem);
            return didlItem;
        }
    }

    @Override
    public List<DIDLObject> browse2(SortCriterion[] orderby) throws Exception {
        // Checks run in order, each returning a single message item: remote request without
        // isFSL(), remote photos browsing disabled, no network, no stored credentials.
        if (ReceivingActionContext.isRemoteRequest() && !this.contentDirectoryService.isFSL()) {
            return this.contentDirectoryService.genReqLicensedVersionItem(this.containerId);
        }
        BubbleUPnPBaseApplication application = BubbleUPnPBaseApplication.getInstance2();
        if (ReceivingActionContext.isRemoteRequest() && !MediaServerRemoteBrowsingPrefsActivity.isGooglePhotosRemoteEnabled(application)) {
            return this.contentDirectoryService.genRemoteBrowsingDisabledErrorMessageItem(this.containerId, R.string.google_photos);
        }
        if (!this.contentDirectoryService.isNetworkAvailable()) {
            return this.contentDirectoryService.genNoNetworkAvailableItem(this.containerId);
        }
        if (!GooglePhotosPrefsActivity.hasStoredCredentials())
            return this.contentDirectoryService.genErrorMessageItem(this.containerId, application.getString(R.string.no_account_configured));
        com.google.photos.library.v1.PhotosLibraryClient photosClient = GooglePhotosPrefsActivity.loadCredentials();
        List<DIDLObject> result = new ArrayList<>();
        // The recent container is added first, so it always precedes the albums.
        String recentId = this.containerId + "/recent";
        PhotoAlbum recentContainer = new PhotoAlbum(recentId, this.containerId, BubbleUPnPBaseApplication.getInstance().getString(R.string.recent), null, null);
        this.contentDirectoryService.addContainer(result, recentContainer, new GooglePhotosRecentDirectory(recentContainer.getId(), this.contentDirectoryService, photosClient));
        com.google.photos.library.v1.proto.ListAlbumsRequest.Builder builder = com.google.photos.library.v1.proto.ListAlbumsRequest.newBuilder();
        builder.setPageSize(50);
        // false keeps albums that this app did not create.
        builder.setExcludeNonAppCreatedData(false);
        // iterateAll fetches every album page, 50 at a time, in service order.
        for (com.google.photos.types.proto.Album album : (Iterable<com.google.photos.types.proto.Album>) photosClient.listAlbums(builder.build()).iterateAll()) {
            String id = String.format("%s/%s", new Object[]{this.containerId, album.getId()});
            String str = this.containerId;
            String o0 = album.getTitle();
            // The album's long item count is narrowed to the Integer child count.
            Integer num = (int) album.getMediaItemsCount();
            PhotoAlbum container = new PhotoAlbum(id, str, o0, null, num);
            String coverPhotoId = album.getCoverPhotoMediaItemId();
            // Art is added only when the album names a cover item; the album id and cover id are
            // passed to the servlet's cache so the cover thumbnail URL can be resolved.
            if (!org.apache.commons.lang3.StringUtils.isEmpty(coverPhotoId)) {
                MediaItemMetadata.addAlbumArtUri(container, this.contentDirectoryService.getMediaServer().buildUrl(String.format("%s/%s.jpg", new Object[]{GooglePhotosServlet.getThumbnailPathSegment(), coverPhotoId}), null, null, false), DLNAProfiles.JPEG_TN);
                this.contentDirectoryService.getMediaServer().getGooglePhotosServlet().addBaseUrlCache(album.getId(), coverPhotoId);
            }
            // Each album handler gets this client, though its browse2 loads a fresh one.
            this.contentDirectoryService.addContainer(result, container, new GooglePhotosAlbumDirectory(container.getId(), this.contentDirectoryService, photosClient));
        }
        return result;
    }
}
