/*
 * Handles the result of gathering library items for download. It reports the outcome with a toast
 * and, when items were found, starts the download into the fragment's download directory.
 */
package com.evvera.android.bubbleupnp;

import com.evvera.android.utils.AppUtils;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.real1.bebin2tv.R;

import java.util.List;

class DownloadItemsTask extends LibraryFragment.AddToPlaylistTask {

    /**
     * allItems and downloadable are compared by size only, to tell whether some items had to be
     * left out.
     */
    final List<DIDLItem> allItems;
    final List<DIDLItem> downloadable;
    final LibraryFragment fragment;

    DownloadItemsTask(LibraryFragment fragment, List<DIDLItem> results, String emptyMessage, List<DIDLItem> allItems, List<DIDLItem> downloadable) {

        fragment.super(results, emptyMessage);
        this.fragment = fragment;
        this.allItems = allItems;
        this.downloadable = downloadable;
    }

    @Override
    protected void onPostExecute(List<DIDLItem> items) {
        if (fragment.mainActivity == null || !fragment.isAdded())
            return;

        stopLoading();

        // A null list signals failure and an empty list means nothing qualified. Only a non-empty
        // list leads to a download.
        if (items == null) {
            AppUtils.showLongToast(fragment.getActivity(), fragment.getString(R.string.failed));
        } else if (items.isEmpty()) {
            AppUtils.showLongToast(fragment.getActivity(), fragment.getString(R.string.no_item_to_download));
        } else {
            // Only one warning is shown: a folder load error takes precedence over the
            // not-downloadable warning. The download still starts in both cases.
            if (lastError != null) {
                AppUtils.showLongToast(fragment.getActivity(), fragment.getString(R.string.some_folders_failed_to_load));
            } else if (allItems.size() != downloadable.size()) {
                AppUtils.showLongToast(fragment.getActivity(), fragment.getString(R.string.warning_some_items_not_downloadable));
            }
            fragment.mainActivity.startDownload(fragment.getActivity(), items, true, fragment.getDownloadDirName());
        }
    }
}
