/*
 * Lists the artists of one genre from the parent GenresContainer's noSession client, keyed by the
 * genre path, and hands each artist to the root's ArtistContainer.
 */
package com.evvera.android.bubbleupnp.mediaserver;

import com.evvera.android.bubbleupnp.mediaserver.ContentDirectoryServiceImpl.ContainerHandler;
import com.evvera.android.bubbleupnp.mediaserver.TidalRootContainer.AbstractTidalContainer;
import com.evvera.tidal.TidalClient;

import java.util.List;

class GenreArtistsContainer extends AbstractTidalContainer<TidalClient.TidalArtist> {
    final GenreDetailContainer genreDetail;


    protected List<TidalClient.TidalArtist> fetchItems() {
        return genreDetail.genres.noSession.getGenreArtists(genreDetail.genre.path).items;
    }

    protected ContainerHandler createHandler(TidalClient.TidalArtist artist) {
        return genreDetail.genres.getRoot().new ArtistContainer(artist);
    }

    GenreArtistsContainer(GenreDetailContainer genreDetail) {
        // The root is reached through genres.getRoot() because AbstractTidalContainer is an inner
        // class and needs a TidalRootContainer as its enclosing instance.
        genreDetail.genres.getRoot().super();
        this.genreDetail = genreDetail;
    }
}
