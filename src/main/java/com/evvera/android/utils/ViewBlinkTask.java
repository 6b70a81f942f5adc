/*
 * Makes a text view blink by flipping its visibility on each tick, every 500 ms, and leaves it
 * visible once the task stops.
 */
package com.evvera.android.utils;

import android.view.View;
import android.widget.TextView;

import app.audio.PeriodicTask;

public class ViewBlinkTask extends PeriodicTask {
    TextView view;

    public ViewBlinkTask(TextView view) {
        super("ViewBlinkTask");
        this.view = view;
        setIntervalMillis(500);
    }

    @Override
    protected boolean doWork() throws Exception {
        return true;
    }

    @Override
    protected void onTick() {
        // A GONE view is first set INVISIBLE, then alternates like any other.
        if (view.getVisibility() == View.INVISIBLE)
            view.setVisibility(View.VISIBLE);
        else
            view.setVisibility(View.INVISIBLE);
    }

    @Override
    public void stopTask() {
        super.stopTask();

        view.setVisibility(View.VISIBLE);
    }
}
