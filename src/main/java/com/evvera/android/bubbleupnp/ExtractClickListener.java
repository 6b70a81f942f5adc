/*
 * Handles the Extract button of the subtitle extraction dialog by handing the probed media info
 * and the subtitle track list back to its task.
 */
package com.evvera.android.bubbleupnp;

import android.content.DialogInterface;

import com.evvera.upnp.bubbleupnpserver.MediaInfo2;

import java.util.List;

class ExtractClickListener implements DialogInterface.OnClickListener {
    final SubtitleExtractTask task;
    final MediaInfo2 info;
    final List tracks;

    ExtractClickListener(SubtitleExtractTask task, MediaInfo2 info, List tracks) {
        this.task = task;
        this.info = info;
        this.tracks = tracks;
    }

    @Override
    public void onClick(DialogInterface di, int n) {
        // onSubtitleSelected calls through the fragment's upnpService, so the click does nothing
        // once the fragment has lost its service binding.
        if (task.fragment.upnpService != null)
            task.onSubtitleSelected(info, tracks);
    }
}
