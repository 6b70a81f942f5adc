/*
 * Lists the account's favourite artists from TidalClient and gives each one an ArtistContainer of
 * the same root to handle its browse.
 */
package com.evvera.android.bubbleupnp.mediaserver;

import com.evvera.android.bubbleupnp.mediaserver.ContentDirectoryServiceImpl.ContainerHandler;
import com.evvera.android.bubbleupnp.mediaserver.TidalRootContainer.AbstractTidalContainer;
import com.evvera.tidal.TidalClient;

import java.util.List;

class FavoriteArtistsContainer extends AbstractTidalContainer<TidalClient.TidalArtist> {
    final TidalRootContainer root;
    final TidalClient client;

    protected List<TidalClient.TidalArtist> fetchItems() {
        return client.getFavoriteArtists();
    }

    protected ContainerHandler createHandler(TidalClient.TidalArtist artist) {
        return root.new ArtistContainer(artist);
    }

    FavoriteArtistsContainer(TidalRootContainer root, TidalClient client) {
        // The qualified root.super() is needed because AbstractTidalContainer is an inner class of
        // TidalRootContainer and must be bound to an enclosing root instance.
        root.super();
        this.root = root;
        this.client = client;
    }
}
