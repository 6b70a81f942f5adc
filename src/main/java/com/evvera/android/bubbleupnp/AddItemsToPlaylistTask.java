/*
 * Adds filtered library items to the current renderer's playlist through its playlist controls. It
 * is one of several AddToPlaylistTask variants that differ only in the action they start.
 */
package com.evvera.android.bubbleupnp;

import com.evvera.upnp.utils.didl.DIDLItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

class AddItemsToPlaylistTask extends LibraryFragment.AddToPlaylistTask {

    final LibraryFragment fragment;

    AddItemsToPlaylistTask(LibraryFragment fragment, List<DIDLItem> results, String emptyMessage) {
        fragment.super(results, emptyMessage);
        this.fragment = fragment;
    }

    @Override
    protected Future<?> startItemsAction(ArrayList<DIDLItem> items) {
        // The renderer and its playlist are both required before any filtering, because the limit
        // check and the add below read the playlist. Returning null means no action was started.
        if (fragment.renderer == null || fragment.renderer.getPlaylist() == null)
            return null;

        fragment.filterMusicItems(items);
        // The limit check gets the playlist count plus the filtered item count. For example, 20
        // existing entries and 3 kept items give 23.
        if (fragment.renderer.getPlaylist() != null)
            fragment.checkPlaylistLimit(fragment.renderer.getPlaylist().count() + items.size());

        return fragment.renderer.getPlaylistControls().addItems(items, null);
    }
}
