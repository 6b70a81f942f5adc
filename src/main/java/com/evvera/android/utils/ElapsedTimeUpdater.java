package com.evvera.android.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import app.audio.TimeUtils;

/**
 * Advances an elapsed-time label ("m:ss" or "h:mm:ss") by one second every second while started,
 * so it runs on between two position reports from the renderer.
 */
public class ElapsedTimeUpdater implements Runnable {

    private static final long TICK_MS = 1000;

    private final TextView view;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ElapsedTimeUpdater(TextView view) {
        this.view = view;
    }

    public void start() {
        handler.postDelayed(this, TICK_MS);
    }

    public void stop() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        String[] parts = view.getText().toString().trim().split(":");
        try {
            long seconds = 0;
            for (String part : parts)
                seconds = seconds * 60 + Long.parseLong(part);
            view.setText(TimeUtils.formatTime(seconds + 1, parts.length > 2, false));
        } catch (NumberFormatException e) {
            // no time shown yet: nothing to advance
        }
        handler.postDelayed(this, TICK_MS);
    }
}
