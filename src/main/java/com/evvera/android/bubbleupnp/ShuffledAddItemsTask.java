/*
 * Adds library items to the playlist through the fragment, optionally shuffled. The replace flag
 * is passed through to decide whether the items replace the current playlist.
 */
package com.evvera.android.bubbleupnp;

import com.evvera.upnp.utils.didl.DIDLItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

class ShuffledAddItemsTask extends LibraryFragment.AddToPlaylistTask {

    final boolean shuffle;
    final boolean replace;

    final LibraryFragment fragment;

    ShuffledAddItemsTask(LibraryFragment fragment, List<DIDLItem> results, String emptyMessage, boolean shuffle, boolean replace) {
        fragment.super(results, emptyMessage);
        this.fragment = fragment;
        this.shuffle = shuffle;
        this.replace = replace;
    }

    @Override
    protected Future<?> startItemsAction(ArrayList<DIDLItem> items) {
        // Filtering comes before shuffling, so only the kept items are reordered. Both steps
        // modify the given list in place.
        fragment.filterMusicItems(items);
        if (shuffle)
            Collections.shuffle(items);
        // The fragment's future is returned unchanged.
        return fragment.addItemsToPlaylist(items, replace);
    }
}
