/*
 * Refreshes the library fragment's content view after a playlist has been chosen, but only while
 * its playlists container is open.
 */
package com.evvera.android.bubbleupnp;

class SelectPlaylistCallback implements Runnable {
    final SelectPlaylistTask task;

    SelectPlaylistCallback(SelectPlaylistTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (task.fragment.isPlaylistsContainerOpen()) {
            task.fragment.updateContentView();
        }
    }
}
