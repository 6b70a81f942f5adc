/*
 * Gives drag-scroll speed for a drag-sort list: 10 × pos up to 0.8 (pos 0.5 gives 5), and beyond
 * that item count / 0.001, so 100 rows give 100000.
 */
package com.evvera.android.bubbleupnp;

import android.widget.ListView;

import com.mobeta.android.dslv.DragSortListView;

public class ListViewScrollSpeed implements DragSortListView.DragScrollProfile {
    ListView listView;

    public ListViewScrollSpeed(ListView listView) {
        this.listView = listView;
    }

    @Override
    public float getSpeed(float pos, long duration) {
        if (pos > 0.8f) {
            return this.listView.getCount() / 0.001f;
        }
        return 10.0f * pos;
    }
}
