// Stand-in for the Amazon Fling SDK (served by no registry): the player interface's listener and
// seek mode.
package com.amazon.whisperplay.fling.media.service;

public interface CustomMediaPlayer {
    enum PlayerSeekMode {
        Absolute,
        Relative
    }

    interface StatusListener {
        void onStatusChange(MediaPlayerStatus status, long position);
    }
}
