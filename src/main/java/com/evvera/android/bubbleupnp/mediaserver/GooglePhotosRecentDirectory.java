/*
 * Lists the account's most recent media items as UPnP items. browse2 reloads the client, requests
 * pages of 100 through listMediaItems, converts each item with GooglePhotosDirectory.toDIDLItem,
 * and stops after 300 accepted items or when pages run out.
 */
package com.evvera.android.bubbleupnp.mediaserver;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import com.evvera.android.bubbleupnp.BubbleUpnpApp;
import com.evvera.android.bubbleupnp.mediaserver.prefs.GooglePhotosPrefsActivity;
import com.real1.bebin2tv.R;

import com.google.api.gax.paging.Page;
import com.google.photos.library.v1.PhotosLibraryClient;
import com.google.photos.types.proto.MediaItem;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.item.Item;

public class GooglePhotosRecentDirectory extends ContentDirectoryServiceImpl.ContainerHandler {
    final ContentDirectoryServiceImpl contentDirectoryService;
    final PhotosLibraryClient photosClient;

    static {
        Logger.getLogger(GooglePhotosRecentDirectory.class.getName());
    }

    /**
     * The client passed here is stored, but browse2 works with the one it reloads.
     */
    GooglePhotosRecentDirectory(String containerId, ContentDirectoryServiceImpl contentDirectoryService, PhotosLibraryClient photosClient) {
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
        com.google.photos.library.v1.proto.ListMediaItemsRequest.Builder builder = com.google.photos.library.v1.proto.ListMediaItemsRequest.newBuilder();
        builder.setPageSize(100);
        com.google.photos.library.v1.proto.ListMediaItemsRequest request = builder.build();

        // walk through the pages, returning at most 300 items
        Page currentPage = (com.google.photos.library.v1.internal.InternalPhotosLibraryClient.ListMediaItemsPage) photosClient.listMediaItems(request).getPage();
        do {
            for (MediaItem mediaItem : (Iterable<MediaItem>) currentPage.getValues()) {
                Item item = GooglePhotosDirectory.toDIDLItem(this.contentDirectoryService, this.containerId, mediaItem);
                if (item != null) {
                    // The cap is checked before adding and counts only accepted items. With three
                    // full pages of valid items, the result holds 300 after page three, yet page
                    // four is still requested and the method returns at its first accepted item.
                    if (result.size() >= 300) {
                        return result;
                    }
                    result.add(item);
                }
            }
            // getNextPage returns null once the service reports no further page, which ends the
            // loop.
            currentPage = (com.google.photos.library.v1.internal.InternalPhotosLibraryClient.ListMediaItemsPage) currentPage.getNextPage();
        } while (currentPage != null);
        return result;
    }
}
