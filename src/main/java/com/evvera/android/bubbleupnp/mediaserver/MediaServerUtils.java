package com.evvera.android.bubbleupnp.mediaserver;

import android.provider.MediaStore;

import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.container.MusicAlbum;
import org.jupnp.support.model.container.MusicArtist;
import org.jupnp.support.model.container.MusicGenre;

/**
 * What kind of media a content directory container holds, from its class and its MediaStore id.
 */
public class MediaServerUtils {

    // "/external/audio", "/external/video": the MediaStore paths the container ids start with
    private static final String AUDIO_PATH = parentPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.getPath());
    private static final String VIDEO_PATH = parentPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.getPath());

    private static String parentPath(String path) {
        return path.substring(0, path.lastIndexOf('/'));
    }

    public static boolean isMusicContainer(Container container) {
        return container instanceof MusicAlbum || container instanceof MusicArtist || container instanceof MusicGenre
                || container.getId() != null && container.getId().startsWith(AUDIO_PATH);
    }

    public static boolean isVideoContainer(Container container) {
        return container.getId() != null && container.getId().startsWith(VIDEO_PATH);
    }
}
