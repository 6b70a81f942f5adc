/*
 * Lists the playlists of one genre from the parent GenresContainer's noSession client, requested
 * by the genre path; each playlist opens as a PlaylistTracksContainer.
 */
package com.evvera.android.bubbleupnp.mediaserver;

import com.evvera.android.bubbleupnp.mediaserver.ContentDirectoryServiceImpl.ContainerHandler;
import com.evvera.android.bubbleupnp.mediaserver.TidalRootContainer.AbstractTidalContainer;
import com.evvera.android.bubbleupnp.mediaserver.TidalRootContainer.PlaylistTracksContainer;
import com.evvera.tidal.TidalClient;

import java.util.List;

class GenrePlaylistsContainer extends AbstractTidalContainer<TidalClient.TidalPlaylist> {
    final GenreDetailContainer genreDetail;


    protected List<TidalClient.TidalPlaylist> fetchItems() {
        // The path is read from genreDetail.genre on every browse, and the reply's items go to
        // AbstractTidalContainer.browse2, which turns each playlist that has a uuid and a title
        // into a container.
        return genreDetail.genres.noSession.getGenrePlaylists(genreDetail.genre.path).items;
    }

    protected ContainerHandler createHandler(TidalClient.TidalPlaylist playlist) {
        return new PlaylistTracksContainer(genreDetail.genres.getRoot().contentDirectory, playlist);
    }

    GenrePlaylistsContainer(GenreDetailContainer genreDetail) {
        genreDetail.genres.getRoot().super();
        this.genreDetail = genreDetail;
    }
}
