/*
 * Runs an artist search and keeps only artists that have an id and a name containing the query,
 * compared case-insensitively; each kept artist opens as the root's ArtistContainer.
 */
package com.evvera.android.bubbleupnp.mediaserver;

import com.evvera.android.bubbleupnp.BubbleUpnpApp;
import com.evvera.android.bubbleupnp.mediaserver.ContentDirectoryServiceImpl.ContainerHandler;
import com.evvera.android.bubbleupnp.mediaserver.TidalRootContainer.AbstractTidalContainer;
import com.evvera.tidal.TidalClient;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

class SearchArtistsContainer extends AbstractTidalContainer<TidalClient.TidalArtist> {
    final TidalRootContainer root;
    final String query;

    protected List<TidalClient.TidalArtist> fetchItems() {
        return BubbleUpnpApp.getInstance2().getTidalClient().searchArtists(query);
    }

    protected ContainerHandler createHandler(TidalClient.TidalArtist artist) {
        return root.new ArtistContainer(artist);
    }

    @Override protected boolean isExcluded(TidalClient.TidalArtist artist) {

        // The empty checks come first, so toLowerCase never runs on a null name. Example: the
        // query "beat" keeps "The Beatles" and drops "Beck".
        return StringUtils.isEmpty(artist.id) || StringUtils.isEmpty(artist.name) || !artist.name.toLowerCase(Locale.US).contains(query.toLowerCase(Locale.US));

    }

    public SearchArtistsContainer(TidalRootContainer root, String containerId, String query) {
        root.super(containerId);
        this.root = root;
        this.query = query;
    }
}
