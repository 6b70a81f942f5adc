/*
 * Turns seek bar input into seeks on the fragment's UPnP service, setting owner.seeking and
 * stopping the playback timer meanwhile. After each seek a delayed message to SeekHandler clears
 * the flag a second later, unless a new drag has reset the shared pendingMessage.
 */
package com.evvera.android.bubbleupnp;

import android.os.Handler;
import android.os.Message;
import android.widget.SeekBar;

class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final NowPlayingFragment owner;
    Message pendingMessage;
    private final Handler handler;

    SeekBarListener(NowPlayingFragment owner) {
        this.owner = owner;
        pendingMessage = null;
        handler = new SeekHandler(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser)
            return;

        owner.setTimeText(owner.timeElapsedView, progress);
        if (NowPlayingPrefsActivity.isShowRemainingTime(BubbleUpnpApp.getInstance2())) {
            // Remaining time is shown as a negative value: max 300 and progress 120 give -180.
            owner.setTimeText(owner.timeRemainingView, -(seekBar.getMax() - progress));
        }

        // A user change while no seek is in progress is sent at once through onStopTrackingTouch.
        if (!owner.seeking) {
            owner.seeking = true;
            onStopTrackingTouch(seekBar);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (!NowPlayingPrefsActivity.isShowSeekThumb()) {
            // With the thumb hidden by preference, it is made visible only during a drag and
            // hidden again in onStopTrackingTouch.
            seekBar.getThumb().setAlpha(255);
        }

        // Clearing pendingMessage makes SeekHandler ignore any delayed message from an earlier
        // seek.
        pendingMessage = null;
        owner.seeking = true;
        owner.stopPlaybackTimer();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (owner.upnpService == null)
            return;

        if (!NowPlayingPrefsActivity.isShowSeekThumb()) {
            seekBar.getThumb().setAlpha(0);
        }

        owner.upnpService.seekTo(seekBar.getProgress());

        pendingMessage = handler.obtainMessage();
        // owner.seeking stays true for one second after the seek, until SeekHandler clears it.
        handler.sendMessageDelayed(pendingMessage, 1000);
    }
}
