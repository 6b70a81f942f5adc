/*
 * Inserts library items into the current renderer's playlist directly after the selected entry.
 * The fragment supplies the renderer, the music filter and the limit check. Returning null means
 * nothing was started.
 */
package com.evvera.android.bubbleupnp;

import com.evvera.upnp.utils.didl.DIDLItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

class AddItemsAfterPlaylistTask extends LibraryFragment.AddToPlaylistTask {

    final LibraryFragment fragment;

    AddItemsAfterPlaylistTask(LibraryFragment fragment, List<DIDLItem> results, String emptyMessage) {
        // AddToPlaylistTask is an inner class of LibraryFragment, so the qualified super call
        // binds the new task to this fragment as its enclosing instance.
        fragment.super(results, emptyMessage);
        this.fragment = fragment;
    }

    @Override
    protected Future<?> startItemsAction(ArrayList<DIDLItem> items) {
        if (fragment.renderer == null)
            return null;

        // The list is filtered in place before the limit check, so the count passed on is the
        // would-be size after filtering. For example, a 10-entry playlist plus 5 kept items passes
        // 15.
        fragment.filterMusicItems(items);
        if (fragment.renderer.getPlaylist() != null)
            fragment.checkPlaylistLimit(fragment.renderer.getPlaylist().count() + items.size());

        if (fragment.renderer.getPlaylist() == null)
            return null;

        int currentIndex = fragment.renderer.getPlaylist().getSelectedIndex();
        // Without a selected entry there is no insertion point, so the action is abandoned instead
        // of adding anywhere.
        if (currentIndex == -1) {
            return null;
        }

        return fragment.renderer.getPlaylistControls().addItemsAfter(items, currentIndex);
    }
}
