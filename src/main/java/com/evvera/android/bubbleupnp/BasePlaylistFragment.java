package com.evvera.android.bubbleupnp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.core.view.ViewCompat;

import com.evvera.android.utils.AppUtils;
import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.linn.Player;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.DIDLUtils;
import com.evvera.upnp.utils.didl.ProtocolInfo2;
import com.evvera.upnp.utils.didl.ProtocolInfoException;
import com.real1.bebin2tv.R;

import java.io.File;
import java.util.List;
import java.util.logging.Logger;

import app.album.PlayQueue;
import app.audio.MimeTypeUtils;

public abstract class BasePlaylistFragment extends MainFragmentBase {
    protected static final Logger LOG = Logger.getLogger(BasePlaylistFragment.class.getName());

    protected PlaylistListView playlistView;

    PlayQueue.PlayQueueListener playQueueListener = new PlayQueue.PlayQueueListener() {

        // When getAdapter() is null, both the refresh and the onPlaylistChanged hook are skipped.
        private void refreshAdapter() {
            if (getAdapter() == null) {
                return;
            }
            getAdapter().notifyDataSetChanged();
            onPlaylistChanged();
        }

        // The cache file name is the decimal hashCode of the item id, plus an extension derived
        // from the MIME type of the first resource. For example, an id hashing to 1234 with an
        // extension lookup of png gives 1234.png.
        private void deleteCachedFiles(List<DIDLItem> items) {
            File cacheDir = BubbleUpnpApp.getInstance2().getExternalCacheDir();
            // getExternalCacheDir returns null when external storage is unavailable; nothing is
            // deleted then.
            if (cacheDir == null) {
                return;
            }

            for (DIDLItem item : items) {
                if (item.getId() == null) {
                    continue;
                }
                if (!item.getId().startsWith("content://")) {
                    continue;
                }

                if (item.getResources().isEmpty()) {
                    continue;
                }

                // If the protocol info cannot be parsed, the empty catch ends work on that item
                // and the loop moves on.
                try {
                    String contentFormat = new ProtocolInfo2(item.getResources().get(0).getProtocolInfo()).getContentFormat();

                    String imageExtension = MimeTypeUtils.getExtension(contentFormat);
                    String filename = String.valueOf(item.getId().hashCode());
                    // With no known extension, the bare hash is used as the file name.
                    if(imageExtension != null) {
                        filename += "." + imageExtension;
                    }
                    File img = new File(cacheDir, filename);
                    if(!img.exists()) {
                        continue;
                    }

                    // deleteQuietly reports failure through its return value instead of throwing,
                    // so the loop continues.
                    if(!org.apache.commons.io.FileUtils.deleteQuietly(img)) {
                        LOG.warning("onItemsRemoved: failed to delete " + img.getPath());
                        continue;
                    }

                    LOG.info("onItemsRemoved: deleted " + img.getPath());
                } catch (ProtocolInfoException ignored) {
                }
            }
        }

        @Override
        public void onItemsInserted(List<DIDLItem> itemsInserted) {
            refreshAdapter();
        }


        // Refreshes the list, rebuilds the options menu, then removes cached files for the removed
        // items. onCleared below does not delete cached files.
        @Override
        public void onItemsRemoved(List<DIDLItem> itemsInserted) {
            refreshAdapter();
            invalidateOptions();
            deleteCachedFiles(itemsInserted);
        }

        @Override
        public void onCleared() {
            refreshAdapter();
            invalidateOptions();
        }

        @Override
        public void onSelectionChanged(DIDLItem didlItem) {
            refreshAdapter();
            onSelectedItemChanged(didlItem);
        }
    };

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with onResume; getPlayQueue() must return the queue the listener was added to.
        getPlayQueue().removeListener(playQueueListener);
    }

    protected abstract Player getPlayer();

    protected abstract PlayQueue getPlayQueue();

    protected abstract BasePlaylistAdapter getAdapter();

    /**
     * Hook for subclasses, run after each adapter refresh.
     */
    protected void onPlaylistChanged() {
    }

    @Override
    public void onResume() {
        super.onResume();
        getPlayQueue().addListener(playQueueListener);
    }


    protected void onSelectedItemChanged(DIDLItem newItem) {
        // override me
    }


    /**
     * A smooth scroll is used only from near the top. If the first visible position is 30 it
     * animates; at 120 it jumps straight to row 0.
     */
    public void scrollToTop() {
        if (playlistView.getFirstVisiblePosition() < 50) {
            playlistView.smoothScrollToPosition(0);
        } else {
            playlistView.setSelection(0);
        }
    }

    @Override
    public void activate() {
        super.activate();
        // Without a touchscreen the list takes focus so it can be driven by keys. Posting runs the
        // request on the UI thread after the current work.
        if (playlistView != null && !AppUtils.hasTouchscreen()) {
            playlistView.post(new Runnable() {
                @Override
                public void run() {
                    playlistView.requestFocus();
                }
            });
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View report_view = inflater.inflate(R.layout.playlist, container, false);
        playlistView = (PlaylistListView) report_view.findViewById(R.id.playlist);
        ViewCompat.setNestedScrollingEnabled(playlistView, true);

        playlistView.setVerticalScrollBarEnabled(false);

        playlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
                Object changed_item;

                changed_item = playlistView.getItemAtPosition(position);

                // Ignores taps before the service is available, and on rows that are not
                // DIDLItems, such as album headers.
                if (upnpService == null || !(changed_item instanceof DIDLItem)) {
                    return;
                }

                DIDLItem item = (DIDLItem) changed_item;

                boolean scrollToNowPlaying = true;

                // Images open a viewer over the playlist's items filtered by upnp class 102,
                // starting at the tapped item.
                if (item.getUpnpClassId() == DIDLItem.ITEM_IMAGE) {
                    showImageItems(DIDLUtils.filterByUpnpClass(getPlayer().getPlaylist().getItems(), 102), item);
                    scrollToNowPlaying = false;
                } else {
                    // Tapping the current item toggles play/pause. If it was playing, the tap
                    // pauses it and the view does not jump to now-playing.
                    if (item == getPlayer().getPlaylist().getSelectedItem()) {
                        if(getPlayer().getPlaylist().getState() == Player.TransportState2.Playing) {
                            scrollToNowPlaying = false;
                        }
                        upnpService.playPause(getPlayer());
                    } else {

                        // Resets the displayed time before a different item starts.
                        onTimeChange(0, 0);
                        upnpService.playItem(getPlayer(), item, true);
                    }
                }

                MainTabActivity mainTabActivity = getMainTabActivity();
                // Switches to now-playing only when the preference allows it and the activity is
                // available.
                if(scrollToNowPlaying && mainTabActivity != null && PlaylistPrefsActivity.isPlaylistPlayDisplaysNowPlaying(BubbleUpnpApp.getInstance2())) {
                    mainTabActivity.showNowPlayingFragment(false);
                }

            }
        });

        return report_view;
    }


    @Override
    protected void setRenderer(AbstractRenderer r) {
        super.setRenderer(r);
    }
}
