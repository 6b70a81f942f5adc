/*
 * Lists the photos and videos of one Google Photos album as UPnP items. browse2 reloads the
 * account client and searches media items by the album id taken from containerId, 100 per page. It
 * walks every result via iterateAll and converts each with GooglePhotosDirectory.toDIDLItem,
 * dropping the ones it rejects.
 */
package com.evvera.android.bubbleupnp.mediaserver;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import com.evvera.android.bubbleupnp.BubbleUpnpApp;
import com.evvera.android.bubbleupnp.mediaserver.prefs.GooglePhotosPrefsActivity;
import com.real1.bebin2tv.R;

import com.google.photos.library.v1.PhotosLibraryClient;
import com.google.photos.library.v1.proto.SearchMediaItemsRequest;
import com.google.photos.types.proto.MediaItem;

import app.audio.CommonUtils;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.item.Item;

public class GooglePhotosAlbumDirectory extends ContentDirectoryServiceImpl.ContainerHandler {
    final ContentDirectoryServiceImpl contentDirectoryService;
    final PhotosLibraryClient photosClient;

    static {
        Logger.getLogger(GooglePhotosAlbumDirectory.class.getName());
    }

    GooglePhotosAlbumDirectory(String containerId, ContentDirectoryServiceImpl contentDirectoryService, PhotosLibraryClient photosClient) {
        super(containerId);
        this.contentDirectoryService = contentDirectoryService;
        this.photosClient = photosClient;
    }

    @Override
    public List<DIDLObject> browse2(SortCriterion[] orderby) throws Exception {
        // the account's client as it is now: the one this folder was listed with is closed once the account is unlinked
        if (!GooglePhotosPrefsActivity.hasStoredCredentials())
            return contentDirectoryService.genErrorMessageItem(containerId, BubbleUpnpApp.getInstance2().getString(R.string.no_account_configured));
        PhotosLibraryClient photosClient = GooglePhotosPrefsActivity.loadCredentials();
        List<DIDLObject> result = new ArrayList<>();

        // the album id is the last segment of the container id
        SearchMediaItemsRequest.Builder builder = SearchMediaItemsRequest.newBuilder();
        builder.setAlbumId(CommonUtils.fileNameOf(this.containerId));
        builder.setPageSize(100);
        SearchMediaItemsRequest request = builder.build();

        // iterateAll requests further pages as the loop advances, so the whole album comes back in
        // service order with no item cap. Item ids are containerId + "/" + media id.
        for (MediaItem mediaItem : (Iterable<MediaItem>) photosClient.searchMediaItems(request).iterateAll()) {
            Item item = GooglePhotosDirectory.toDIDLItem(this.contentDirectoryService, this.containerId, mediaItem);
            if (item != null) {
                result.add(item);
            }
        }

        return result;
    }
}
