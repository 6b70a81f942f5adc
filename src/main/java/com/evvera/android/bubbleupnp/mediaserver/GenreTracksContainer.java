/*
 * Lists the tracks of one genre as playable music items, fetched from the GenresContainer's
 * noSession client, with the genre passed in as the track container's source.
 */
package com.evvera.android.bubbleupnp.mediaserver;

import com.evvera.android.bubbleupnp.mediaserver.TidalRootContainer.TidalTracksContainer;
import com.evvera.tidal.TidalClient;

import java.util.List;

class GenreTracksContainer extends TidalTracksContainer<TidalClient.TidalGenre> {
    final GenreDetailContainer genreDetail;


    protected List<TidalClient.TidalTrack> fetchItems(TidalClient.TidalGenre genre) {
        // The genre argument is the source given to the constructor, which GenreDetailContainer
        // sets to the same object as genreDetail.genre.
        return genreDetail.genres.noSession.getGenreTracks(genre.path).items;
    }

    GenreTracksContainer(GenreDetailContainer genreDetail, ContentDirectoryServiceImpl contentDirectory, TidalClient.TidalGenre genre) {
        super(contentDirectory, genre);
        this.genreDetail = genreDetail;
    }
}
