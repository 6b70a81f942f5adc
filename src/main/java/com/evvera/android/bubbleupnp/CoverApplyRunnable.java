/*
 * Final step of cover loading: posted to the fragment's handler, it shows the bitmap and its
 * computed SelectionState in the target image view.
 */
package com.evvera.android.bubbleupnp;

import com.evvera.android.utils.counter.SelectionState;

class CoverApplyRunnable implements Runnable {
    final CoverLoadTask task;
    final SelectionState selection;

    CoverApplyRunnable(CoverLoadTask task, SelectionState selection) {

        this.task = task;
        this.selection = selection;
    }

    @Override
    public void run() {
        // Both checks drop the result if the fragment detached or lost its service during the
        // background work.
        if (!task.callback.owner.isAdded())
            return;

        NowPlayingFragment owner = task.callback.owner;
        if (owner.upnpService == null) {
            return;
        }

        owner.showCover(task.callback.imageView,
                task.bitmap, task.coverKey, selection);
    }
}
