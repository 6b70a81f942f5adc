/*
 * Stores the row tapped in the subtitle extraction dialog in its task's selectedIndex, which is
 * read when Extract is pressed.
 */
package com.evvera.android.bubbleupnp;

class SubtitleIndexListener implements NowPlayingFragment.TrackIndexListener {
    final SubtitleExtractTask task;

    SubtitleIndexListener(SubtitleExtractTask task) {
        this.task = task;
    }

    @Override
    public void onTrackSelected(int index) {
        task.selectedIndex = index;
    }
}
