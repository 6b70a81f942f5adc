package com.evvera.android.bubbleupnp.mediaserver;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import k.n.b.j.c.b;
import k.n.g.a.a.a;
import k.n.g.b.a.f;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.item.Item;

/**
 * Lists recent media items from the whole library, capped at 300 items.
 */
public class GooglePhotosRecentDirectory extends ContentDirectoryServiceImpl.ContainerHandler {
    final ContentDirectoryServiceImpl contentDirectoryService;
    final a photosClient;

    static {
        Logger.getLogger(GooglePhotosRecentDirectory.class.getName());
    }

    GooglePhotosRecentDirectory(String containerId, ContentDirectoryServiceImpl contentDirectoryService, a photosClient) {
        super(containerId);
        this.contentDirectoryService = contentDirectoryService;
        this.photosClient = photosClient;
    }

    @Override
    public List<DIDLObject> browse(SortCriterion[] orderby) throws Exception {
        List<DIDLObject> result = new ArrayList<>();
        k.n.g.a.a.d.c0.b builder = k.n.g.a.a.d.c0.W();
        // With 100 items per page, the cap is reached after about three pages.
        builder.r0(100);
        k.n.g.a.a.d.c0 request = builder.build();

        // walk through the pages, returning at most 300 items
        b currentPage = (k.n.g.a.a.c.a.f) this.photosClient.p(request).a();
        do {
            for (f mediaItem : (Iterable<f>) currentPage.g()) {
                Item item = GooglePhotosDirectory.toDIDLItem(this.contentDirectoryService, this.containerId, mediaItem);
                if (item != null) {
                    // Checked before adding, so the result never exceeds 300. Returning here also
                    // stops fetching further pages.
                    if (result.size() >= 300) {
                        return result;
                    }
                    result.add(item);
                }
            }
            // The loop ends when there is no next page.
            currentPage = (k.n.g.a.a.c.a.f) currentPage.d();
        } while (currentPage != null);
        return result;
    }
}
