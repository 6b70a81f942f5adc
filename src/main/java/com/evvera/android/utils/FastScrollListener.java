/*
 * Switches a list's fast-scroll thumb on or off whenever scrolling leaves idle, letting the
 * subclass decide from the adapter's item count at that moment.
 */
package com.evvera.android.utils;

import android.widget.AbsListView;
import android.widget.Adapter;

/**
 * Shows the fast-scroll thumb of a list only when the subclass finds its item count worth it.
 */
public abstract class FastScrollListener implements AbsListView.OnScrollListener {

    private final AbsListView listView;
    private final Adapter adapter;

    public FastScrollListener(AbsListView listView, Adapter adapter) {
        this.listView = listView;
        this.adapter = adapter;
    }

    protected abstract boolean isFastScrollEnabled(int count);

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState != SCROLL_STATE_IDLE) {
            boolean enabled = isFastScrollEnabled(adapter.getCount());
            // The list is only told on a change, so repeated scrolls with the same count leave it
            // untouched.
            if (listView.isFastScrollEnabled() != enabled)
                listView.setFastScrollEnabled(enabled);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
