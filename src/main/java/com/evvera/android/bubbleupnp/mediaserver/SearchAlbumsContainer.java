/*
 * Runs an album search and narrows the results locally, by title or by artist name, using either a
 * case-insensitive substring test or an exact match. The fetched list is kept in a field so that
 * an AllAlbumResultsContainer, placed first in the returned list, can later show the whole
 * unfiltered result without searching again.
 */
package com.evvera.android.bubbleupnp.mediaserver;

import com.evvera.android.bubbleupnp.BubbleUpnpApp;
import com.evvera.android.bubbleupnp.mediaserver.ContentDirectoryServiceImpl.ContainerHandler;
import com.evvera.android.bubbleupnp.mediaserver.TidalRootContainer.AbstractTidalContainer;
import com.evvera.android.bubbleupnp.mediaserver.TidalRootContainer.AlbumTracksContainer;
import com.evvera.tidal.TidalClient;
import com.real1.bebin2tv.R;

import java.util.List;
import java.util.Locale;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.Container;

class SearchAlbumsContainer extends AbstractTidalContainer<TidalClient.TidalAlbum> {
    final TidalRootContainer root;
    final String query;
    final boolean byArtist;
    /**
     * Set on each fetch and null until the first one; read by AllAlbumResultsContainer.
     */
    List<TidalClient.TidalAlbum> albums;
    final boolean exactMatch;

    protected List<TidalClient.TidalAlbum> fetchItems() {
        albums = BubbleUpnpApp.getInstance2().getTidalClient().searchAlbums(query);
        return albums;
    }

    protected ContainerHandler createHandler(TidalClient.TidalAlbum album) {
        return new AlbumTracksContainer(root.contentDirectory, album);
    }

    @Override public List<DIDLObject> browse2(SortCriterion[] orderby) throws Exception {
        List<DIDLObject> didlObjects = super.browse2(orderby);

        // albums stays null when the base browse returned early, so no all-results entry is added;
        // a search whose results are all excluded still gets one.
        if (albums != null && !albums.isEmpty()) {
            Container allResultsContainer = root.contentDirectory.addContainer(didlObjects, containerId, BubbleUpnpApp.getInstance2().getString(R.string.all_results),
                    new AllAlbumResultsContainer(this, "tidal/search/albums/all"));

            // addContainer puts the new entry into the list; it is then removed and reinserted at
            // index 0 so that it comes before the filtered albums.
            didlObjects.remove(allResultsContainer);
            didlObjects.add(0, allResultsContainer);
        }

        return didlObjects;
    }

    protected boolean isExcluded(TidalClient.TidalAlbum item) {

        String bestPart;
        if (byArtist) {
            TidalClient.TidalArtist artist = item.artist;
            if (artist == null)
                return true;
            bestPart = artist.name;
        } else {
            bestPart = item.title;
        }


        if (bestPart == null)
            return true;

        bestPart = bestPart.toLowerCase(Locale.US);
        String queryPart = query.toLowerCase(Locale.US);

        if (exactMatch) {
            // Example: the query "Blue" against the title "Kind of Blue" is kept by the substring
            // test but excluded when exactMatch is set; both sides are lowercased with Locale.US
            // first.
            return !bestPart.equals(queryPart);
        }

        return !bestPart.contains(queryPart);

    }

    public SearchAlbumsContainer(TidalRootContainer root, String containerId, String query, boolean byArtist, boolean exactMatch) {
        root.super(containerId);
        this.root = root;
        this.query = query;
        this.byArtist = byArtist;
        this.exactMatch = exactMatch;
    }
}
