/*
 * Requests and releases music-stream audio focus for one listener, and reports each focus change
 * together with the previous value.
 */
package com.evvera.android.utils;

import android.content.Context;
import android.media.AudioManager;

import java.util.logging.Logger;

public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private static final Logger LOG = Logger.getLogger(AudioFocusHelper.class.getName());
    AudioManager audioManager;

    public interface FocusChangeListener {
        void onFocusChanged(int lastFocus, int newFocus);
    }

    FocusChangeListener listener;

    public AudioFocusHelper(Context context, FocusChangeListener listener) {
        this.listener = listener;
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    }

    public boolean abandonFocus() {
        try {
            // True only when the system grants the request; a SecurityException is logged and
            // reported as false.
            return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
        } catch(SecurityException e) {
            LOG.warning("failed to abandon audio focus: " + e);
            return false;
        }
    }

    public boolean requestFocus() {
        try {
            // Asks for full focus gain on the music stream, with the same true/false rule as
            // abandonFocus.
            return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(this,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        } catch(SecurityException e) {
            LOG.warning("failed to take audio focus: " + e);
            return false;
        }
    }

    /**
     * Starts at -1, so the first change reports -1 as the previous focus.
     */
    int lastFocus = -1;

    @Override
    public void onAudioFocusChange(int focus) {
        // The listener may be null; the last focus is still recorded.
        if(listener != null)
            listener.onFocusChanged(lastFocus, focus);
        lastFocus = focus;
    }
}
