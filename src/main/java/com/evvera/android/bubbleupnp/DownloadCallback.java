/*
 * Refreshes the library fragment's list after a subtitle download succeeds, on top of the base
 * callback's own handling.
 */
package com.evvera.android.bubbleupnp;

import android.app.Activity;

import com.evvera.upnp.utils.didl.DIDLItem;

import java.io.File;

class DownloadCallback extends BaseItemsFragment.SubtitleDownloadCallback {

    final LibraryFragment fragment;

    DownloadCallback(LibraryFragment fragment) {
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    public boolean onSubtitleDownloaded(Activity activity, DIDLItem item, File subtitleFile, String subtitleURL) {
        // The base handling runs first; a false result is passed on unchanged and the adapter is
        // not refreshed.
        if (!super.onSubtitleDownloaded(activity, item, subtitleFile, subtitleURL))
            return false;
        fragment.notifyAdapterChanged();
        return true;
    }
}
