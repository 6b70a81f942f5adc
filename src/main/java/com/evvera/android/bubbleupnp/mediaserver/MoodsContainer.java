/*
 * Lists the available moods from the client's tidalNoSession and gives each one a
 * MoodPlaylistsContainer that holds this object, through which it reaches the shared client and
 * root.
 */
package com.evvera.android.bubbleupnp.mediaserver;

import com.evvera.android.bubbleupnp.mediaserver.ContentDirectoryServiceImpl.ContainerHandler;
import com.evvera.android.bubbleupnp.mediaserver.TidalRootContainer.AbstractTidalContainer;
import com.evvera.tidal.TidalClient;

import java.util.List;

class MoodsContainer extends AbstractTidalContainer<TidalClient.TidalMood> {
    final TidalRootContainer root;

    final TidalClient client;

    protected List<TidalClient.TidalMood> fetchItems() {
        return client.tidalNoSession.getMoods();
    }

    protected ContainerHandler createHandler(TidalClient.TidalMood mood) {
        // Passing this lets the child use root.contentDirectory and client without taking them as
        // separate arguments.
        return new MoodPlaylistsContainer(this, mood);
    }

    MoodsContainer(TidalRootContainer root, TidalClient client) {
        root.super();
        this.root = root;
        this.client = client;
    }
}
