/*
 * Lists the playlists for one mood, fetched by the mood's path through the client's
 * tidalNoSession; each opens as a PlaylistTracksContainer that loads its tracks by uuid.
 */
package com.evvera.android.bubbleupnp.mediaserver;

import com.evvera.android.bubbleupnp.mediaserver.ContentDirectoryServiceImpl.ContainerHandler;
import com.evvera.android.bubbleupnp.mediaserver.TidalRootContainer.AbstractTidalContainer;
import com.evvera.android.bubbleupnp.mediaserver.TidalRootContainer.PlaylistTracksContainer;
import com.evvera.tidal.TidalClient;

import java.util.List;

class MoodPlaylistsContainer extends AbstractTidalContainer<TidalClient.TidalPlaylist> {
    final MoodsContainer moods;

    final TidalClient.TidalMood mood;

    protected List<TidalClient.TidalPlaylist> fetchItems() {
        // The client is reached through the parent MoodsContainer rather than held here, so every
        // mood under one MoodsContainer uses the same TidalClient instance.
        return moods.client.tidalNoSession.getMoodPlaylists(mood.path).items;
    }

    protected ContainerHandler createHandler(TidalClient.TidalPlaylist playlist) {
        return new PlaylistTracksContainer(moods.root.contentDirectory, playlist);
    }

    MoodPlaylistsContainer(MoodsContainer moods, TidalClient.TidalMood mood) {
        moods.root.super();
        this.moods = moods;
        this.mood = mood;
    }
}
