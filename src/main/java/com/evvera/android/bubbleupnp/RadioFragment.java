/*
 * Shows the current renderer's radio station queue as either a list or a grid, both backed by one
 * GridListAdapter. The choice is a boolean preference. An action-bar item flips it, and
 * updateViewVisibility applies it by hiding one view and showing the other. setRenderer swaps in
 * the player's queue and moves the queue listener and the adapter to it. onDestroy detaches both
 * again.
 */
package com.evvera.android.bubbleupnp;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.GridView;

import androidx.core.view.ViewCompat;

import com.evvera.android.utils.DisplayUtils;
import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.linn.Player;
import com.real1.bebin2tv.R;

import app.album.PlayQueue;

public class RadioFragment extends BasePlaylistFragment {
    GridListAdapter adapter;
    AbsListView currentView;
    GridView gridView;

    /**
     * Starts as an empty queue so getPlayQueue never returns null before a renderer is set;
     * setRenderer replaces it.
     */
    PlayQueue playlist = new PlayQueue();

    private boolean shouldShowGridView() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BubbleUpnpApp.getInstance2());
        // Falls back to DisplayUtils.useGridByDefault until the user has toggled the view at least
        // once.
        return prefs.getBoolean("radio_show_grid_view", DisplayUtils.useGridByDefault(getActivity()));
    }

    private void setShowGridView(boolean v) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(BubbleUpnpApp.getInstance2()).edit();
        editor.putBoolean("radio_show_grid_view", v);
        editor.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (super.onOptionsItemSelected(item)) return true;

        // Item id 100 is the toggle added in addExtraMenuItems. The base class gets the first
        // chance at every item.
        if (item.getItemId() == 100) {
            boolean newValue = !shouldShowGridView();
            setShowGridView(newValue);
            updateViewVisibility();
            // Rebuilds the menu so the toggle's label and icon switch to the other mode.
            invalidateOptions();
            return true;
        }
        return false;
    }

    @Override
    public void addExtraMenuItems(Menu menu) {
        if (!isAdded())
            return;

        boolean isShowGridView = shouldShowGridView();
        // The label and icon name the mode a tap switches to, so while the grid is shown the item
        // offers the list.
        MenuItem miToggleViews = menu.add(0, 100, 0, isShowGridView ? R.string.display_as_list : R.string.display_as_grid);
        miToggleViews.setIcon(com.evvera.android.bubbleupnp.AppUtils.createActiveIconDrawable(isShowGridView ? com.evvera.android.bubbleupnp.AppUtils.materialIcons.getList() : com.evvera.android.bubbleupnp.AppUtils.materialIcons.getGrid()));
        miToggleViews.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    protected Player getPlayer() {
        // Uses the renderer's radio controls when present, else Player.DEFAULT, so callers always
        // get a non-null player.
        return renderer != null && renderer.getRadioPlaybackControls() != null ? renderer.getRadioPlaybackControls() : Player.DEFAULT;
    }

    @Override
    protected PlayQueue getPlayQueue() {
        return playlist;
    }

    @Override
    protected BasePlaylistAdapter getAdapter() {
        return adapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        ViewStub stub = (ViewStub) view.findViewById(R.id.radio_item_grid_stub);
        // The grid is inflated from a stub inside the base layout, so it exists only once this has
        // run.
        stub.inflate();

        playlistView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        // radio stations cannot be reordered by dragging
        if (playlistView instanceof com.mobeta.android.dslv.DragSortListView) ((com.mobeta.android.dslv.DragSortListView) playlistView).setDragEnabled(false);

        adapter = new GridListAdapter(getActivity());
        playlistView.setAdapter(adapter);

        gridView = (GridView) view.findViewById(R.id.radio_item_grid);
        gridView.setAdapter(adapter);
        ViewCompat.setNestedScrollingEnabled(gridView, true);

        gridView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        gridView.setVerticalScrollBarEnabled(false);
        // Copies whatever click listener the list has at this point, so taps in grid mode act as
        // in list mode. A listener set on the list later would not reach the grid.
        gridView.setOnItemClickListener(playlistView.getOnItemClickListener());

        int ncolumns = 2;

        // The column count depends on the screen size class and on isDeviceBusy(). For example, a
        // large but not xlarge screen gives 3 columns, or 4 when isDeviceBusy() is true.
        if (!isDeviceBusy()) {
            if (DisplayUtils.isXLargeScreen(getActivity())) {
                ncolumns = 4;
            } else if (DisplayUtils.isLargeScreen(getActivity())) {
                ncolumns = 3;
            } else {
                ncolumns = 2;
            }
        } else {
            if (DisplayUtils.isXLargeScreen(getActivity())) {
                ncolumns = 6;
            } else if (DisplayUtils.isLargeScreen(getActivity())) {
                ncolumns = 4;
            } else {
                ncolumns = 3;
            }
        }

        gridView.setNumColumns(ncolumns);

        updateViewVisibility();

        return view;
    }

    /**
     * Both views share the adapter, so its grid mode must match the view being shown. The hidden
     * view is set to GONE before the chosen one is made visible.
     */
    void updateViewVisibility() {
        if (shouldShowGridView()) {
            currentView = gridView;
            adapter.setGridMode(true);
            playlistView.setVisibility(View.GONE);
        } else {
            currentView = playlistView;
            adapter.setGridMode(false);
            gridView.setVisibility(View.GONE);
        }
        currentView.setVisibility(View.VISIBLE);
    }

    @Override
    public int getFlags() {
        return 65534;
    }

    @Override
    public void onStart() {
        super.onStart();
        showTitle(BubbleUpnpApp.getInstance2().getString(R.string.radio));
    }

    @Override
    public void onDestroy() {
        LOG.info("RadioActivity: onDestroy");
        // Detaches the adapter and the listener so the queue, which may belong to the player,
        // keeps no references to this fragment.
        if (adapter != null)
            adapter.setPlayQueue(null);

        playlist.removeListener(playQueueListener);
        super.onDestroy();
    }

    @Override
    protected void setRenderer(AbstractRenderer renderer) {
        super.setRenderer(renderer);

        // The listener is removed from the old queue before the swap, otherwise the old queue
        // would keep notifying this fragment. Without a renderer an empty queue is used. This line
        // dereferences adapter, so it expects onCreateView to have run.
        playlist.removeListener(playQueueListener);
        if (renderer == null) {
            playlist = new PlayQueue();
        } else {
            playlist = getPlayer().getPlaylist();
        }
        adapter.setPlayQueue(playlist);
        playlist.addListener(playQueueListener);
    }
}
