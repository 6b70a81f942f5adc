package com.evvera.android.bubbleupnp.mediaserver;

import android.provider.MediaStore;

import com.evvera.android.bubbleupnp.AppUtils;
import com.evvera.upnp.utils.didl.DIDLObject;
import com.joanzapata.iconify.Icon;

/**
 * Icons of the local media server's root entries (media library, audio cast, saved playlists,
 * cloud sources), found by the object ids the content directory gives them. Null for any other
 * object.
 */
public class MediaServerIcons {

    public static Icon getIcon(DIDLObject didlObject) {
        String id = didlObject.getId();
        if (id == null)
            return null;
        if (id.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.getPath()))
            return AppUtils.ionIcons.getAudio();
        if (id.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.getPath()))
            return AppUtils.ionIcons.getVideo();
        if (id.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPath()))
            return AppUtils.ionIcons.getImage();
        switch (id) {
            case "audio_cast_folder":
                return AppUtils.materialIcons.getCast();
            case "saved_playlists":
                return AppUtils.ionIcons.getPlaylist();
            case "gdrive://root":
            case "gphotos://":
            case "db://":
            case "box://0":
            case "skydrive://":
            case "tidal":
            case "qobuz":
                return AppUtils.materialIcons.getCloud();
            default:
                return null;
        }
    }
}
