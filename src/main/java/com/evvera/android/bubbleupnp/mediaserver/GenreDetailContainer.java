/*
 * Builds the page for a single genre: up to four child containers, for playlists, albums, artists
 * and tracks, each added only when the genre's matching has-flag is set. Every child keeps a
 * reference back to this object, which it uses to reach the genre, its path, and the
 * GenresContainer's client and root.
 */
package com.evvera.android.bubbleupnp.mediaserver;

import com.evvera.android.bubbleupnp.BubbleUpnpApp;
import com.evvera.android.bubbleupnp.mediaserver.ContentDirectoryServiceImpl.ContainerHandler;
import com.evvera.tidal.TidalClient;
import com.real1.bebin2tv.R;

import java.util.ArrayList;
import java.util.List;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.SortCriterion;

class GenreDetailContainer extends ContainerHandler {
    final TidalRootContainer.GenresContainer genres;
    final TidalClient.TidalGenre genre;


    /**
     * Children come in a fixed order (playlists, albums, artists, tracks), and each label is a
     * localized resource string; a genre with all four flags false yields an empty list.
     */
    public List<DIDLObject> browse2(SortCriterion[] orderby) throws Exception {
        List<DIDLObject> didlObjects = new ArrayList<DIDLObject>();

        if (genre.hasPlaylists) {
            genres.getRoot().contentDirectory.addContainer(didlObjects, containerId, BubbleUpnpApp.getInstance2().getString(R.string.playlists), new GenrePlaylistsContainer(this));
        }

        if (genre.hasAlbums) {
            genres.getRoot().contentDirectory.addContainer(didlObjects, containerId, BubbleUpnpApp.getInstance2().getString(R.string.albums), new GenreAlbumsContainer(this));
        }

        if (genre.hasArtists) {
            genres.getRoot().contentDirectory.addContainer(didlObjects, containerId, BubbleUpnpApp.getInstance2().getString(R.string.artists), new GenreArtistsContainer(this));
        }

        if (genre.hasTracks) {
            // The tracks child takes the content directory and the genre as explicit arguments
            // because its base, TidalTracksContainer, is static and has no enclosing root.
            genres.getRoot().contentDirectory.addContainer(didlObjects, containerId, BubbleUpnpApp.getInstance2().getString(R.string.tracks), new GenreTracksContainer(this, genres.getRoot().contentDirectory, genre));
        }

        return didlObjects;
    }

    GenreDetailContainer(TidalRootContainer.GenresContainer genres, TidalClient.TidalGenre genre) {
        super();
        this.genres = genres;
        this.genre = genre;
    }
}
