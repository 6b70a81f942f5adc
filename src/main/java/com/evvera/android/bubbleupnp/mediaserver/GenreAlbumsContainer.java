/*
 * Lists the albums of one genre, asking the noSession client held by the parent GenresContainer
 * with the genre's path; each album opens into its tracks.
 */
package com.evvera.android.bubbleupnp.mediaserver;

import com.evvera.android.bubbleupnp.mediaserver.ContentDirectoryServiceImpl.ContainerHandler;
import com.evvera.android.bubbleupnp.mediaserver.TidalRootContainer.AbstractTidalContainer;
import com.evvera.android.bubbleupnp.mediaserver.TidalRootContainer.AlbumTracksContainer;
import com.evvera.tidal.TidalClient;

import java.util.List;

class GenreAlbumsContainer extends AbstractTidalContainer<TidalClient.TidalAlbum> {
    final GenreDetailContainer genreDetail;


    protected List<TidalClient.TidalAlbum> fetchItems() {
        // Only the reply's items field is read, and the request is keyed by the genre path, not
        // its name; createGenreContainer drops genres with an empty path, so no such genre reaches
        // this list.
        return genreDetail.genres.noSession.getGenreAlbums(genreDetail.genre.path).items;
    }

    protected ContainerHandler createHandler(TidalClient.TidalAlbum album) {
        return new AlbumTracksContainer(genreDetail.genres.getRoot().contentDirectory, album);
    }

    GenreAlbumsContainer(GenreDetailContainer genreDetail) {
        genreDetail.genres.getRoot().super();
        this.genreDetail = genreDetail;
    }
}
