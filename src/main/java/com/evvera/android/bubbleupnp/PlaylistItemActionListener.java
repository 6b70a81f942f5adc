/*
 * Redraws the playlist once a subtitle download succeeds for an item.
 */
package com.evvera.android.bubbleupnp;

import android.app.Activity;

import com.evvera.upnp.utils.didl.DIDLItem;

import java.io.File;

class PlaylistItemActionListener extends MainFragmentBase.SubtitleDownloadCallback {
    final PlaylistFragment playlistFragment;

    PlaylistItemActionListener(PlaylistFragment playlistFragment) {
        // Qualified super call: the fragment is the enclosing instance of the inner callback
        // class.
        playlistFragment.super();
        this.playlistFragment = playlistFragment;
    }

    @Override
    public boolean onSubtitleDownloaded(Activity activity, DIDLItem item, File file, String language) {
        if (!super.onSubtitleDownloaded(activity, item, file, language))
            return false;

        playlistFragment.getAdapter().notifyDataSetChanged();
        return true;
    }
}
