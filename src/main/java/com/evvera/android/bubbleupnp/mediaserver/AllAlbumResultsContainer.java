/*
 * Lists the albums that a SearchAlbumsContainer stored during its last fetch, each as a container
 * that opens into its tracks, so opening "all results" makes no second search request.
 */
package com.evvera.android.bubbleupnp.mediaserver;

import com.evvera.android.bubbleupnp.mediaserver.ContentDirectoryServiceImpl.ContainerHandler;
import com.evvera.android.bubbleupnp.mediaserver.TidalRootContainer.AbstractTidalContainer;
import com.evvera.android.bubbleupnp.mediaserver.TidalRootContainer.AlbumTracksContainer;
import com.evvera.tidal.TidalClient;

import java.util.List;

class AllAlbumResultsContainer extends AbstractTidalContainer<TidalClient.TidalAlbum> {
    final SearchAlbumsContainer search;

    @Override protected List<TidalClient.TidalAlbum> fetchItems() {
        // Returns the search's stored list as is, and there is no isExcluded override here, so
        // albums the search hid by title or artist name appear too.
        return search.albums;
    }

    @Override protected ContainerHandler createHandler(TidalClient.TidalAlbum album) {
        return new AlbumTracksContainer(search.root.contentDirectory, album);
    }

    AllAlbumResultsContainer(SearchAlbumsContainer search, String containerId) {
        search.root.super(containerId);
        this.search = search;
    }
}
