package com.evvera.android.bubbleupnp.mediaserver;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import k.n.g.a.a.a;
import k.n.g.a.a.d.o0;
import k.n.g.b.a.f;

import app.audio.CommonUtils;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.item.Item;

/**
 * Lists the media items of one Google Photos album.
 */
public class GooglePhotosAlbumDirectory extends ContentDirectoryServiceImpl.ContainerHandler {
    final ContentDirectoryServiceImpl contentDirectoryService;
    final a photosClient;

    static {
        Logger.getLogger(GooglePhotosAlbumDirectory.class.getName());
    }

    GooglePhotosAlbumDirectory(String containerId, ContentDirectoryServiceImpl contentDirectoryService, a photosClient) {
        super(containerId);
        this.contentDirectoryService = contentDirectoryService;
        this.photosClient = photosClient;
    }

    @Override
    public List<DIDLObject> browse(SortCriterion[] orderby) throws Exception {
        List<DIDLObject> result = new ArrayList<>();

        // the album id is the last segment of the container id
        o0.b builder = o0.d0();
        builder.r0(CommonUtils.fileNameOf(this.containerId));
        // One request with a page size of 100. Items that toDIDLItem rejects are skipped rather
        // than counted.
        builder.t0(100);
        o0 request = builder.build();

        for (f mediaItem : (Iterable<f>) this.photosClient.z(request).b()) {
            Item item = GooglePhotosDirectory.toDIDLItem(this.contentDirectoryService, this.containerId, mediaItem);
            if (item != null) {
                result.add(item);
            }
        }

        return result;
    }
}
