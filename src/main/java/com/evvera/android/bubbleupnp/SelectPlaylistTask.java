/*
 * Collects library items and then opens the add-to-playlist dialog with them. The dialog gets a
 * callback that refreshes the playlists view when a playlist is chosen.
 */
package com.evvera.android.bubbleupnp;

import com.evvera.upnp.utils.didl.DIDLItem;
import com.real1.bebin2tv.R;

import java.util.List;

class SelectPlaylistTask extends LibraryFragment.AddToPlaylistTask {

    final LibraryFragment fragment;

    SelectPlaylistTask(LibraryFragment fragment, List<DIDLItem> results, String emptyTitle) {
        fragment.super(results, emptyTitle);
        this.fragment = fragment;
    }

    @Override
    protected void onPostExecute(List<DIDLItem> items) {
        // A detached fragment skips both the base handling and the dialog. Otherwise the base
        // result handling runs before the dialog opens.
        if (!fragment.isAdded())
            return;

        super.onPostExecute(items);
        fragment.showAddToPlaylistDialog(items, new SelectPlaylistCallback(this), R.string.select_playlist, true);
    }
}
