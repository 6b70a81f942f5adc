/*
 * Lists the playlists returned by client.getPlaylists(), which the root shows under its
 * my_playlists label; each one opens as a PlaylistTracksContainer.
 */
package com.evvera.android.bubbleupnp.mediaserver;

import com.evvera.android.bubbleupnp.mediaserver.ContentDirectoryServiceImpl.ContainerHandler;
import com.evvera.android.bubbleupnp.mediaserver.TidalRootContainer.AbstractTidalContainer;
import com.evvera.android.bubbleupnp.mediaserver.TidalRootContainer.PlaylistTracksContainer;
import com.evvera.tidal.TidalClient;

import java.util.List;

class MyPlaylistsContainer extends AbstractTidalContainer<TidalClient.TidalPlaylist> {
    final TidalRootContainer root;
    final TidalClient client;

    protected List<TidalClient.TidalPlaylist> fetchItems() {
        // The root does not wrap this list in SortedDirectory, unlike the favourite playlists, so
        // entries keep the order the client returns.
        return client.getPlaylists();
    }

    protected ContainerHandler createHandler(TidalClient.TidalPlaylist playlist) {
        return new PlaylistTracksContainer(root.contentDirectory, playlist);
    }

    MyPlaylistsContainer(TidalRootContainer root, TidalClient client) {
        root.super();
        this.root = root;
        this.client = client;
    }
}
