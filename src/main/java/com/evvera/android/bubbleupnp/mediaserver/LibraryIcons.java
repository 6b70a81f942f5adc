package com.evvera.android.bubbleupnp.mediaserver;

import android.provider.MediaStore;

import com.evvera.android.bubbleupnp.AppUtils;
import com.evvera.upnp.utils.didl.DIDLObject;
import com.joanzapata.iconify.Icon;

/**
 * Icons of the music library's folders the content directory lists (albums, various artists'
 * albums, artists, composers, genres, playlists, all tracks), found by their object ids. Null for
 * any other object.
 */
public class LibraryIcons {

    public static Icon getIcon(DIDLObject didlObject) {
        String id = didlObject.getId();
        if (id == null)
            return null;
        String albums = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI.getPath();
        if (id.equals(albums) || id.equals(albums + "/va"))
            return AppUtils.ionIcons.getAlbum();
        if (id.equals(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI.getPath()) || id.endsWith("/composers"))
            return AppUtils.ionIcons.getArtist();
        if (id.equals(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI.getPath()))
            return AppUtils.ionIcons.getGenre();
        if (id.equals(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI.getPath()))
            return AppUtils.ionIcons.getPlaylist();
        if (id.endsWith("/all_tracks"))
            return AppUtils.ionIcons.getTrack();
        return null;
    }
}
