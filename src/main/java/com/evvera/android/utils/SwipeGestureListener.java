/*
 * Reports a fling as an up or down swipe when it is mostly vertical, long enough and fast enough;
 * onDown claims every gesture so the detector goes on to deliver the fling.
 */
package com.evvera.android.utils;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Turns vertical flings into onSwipeUp / onSwipeDown; subclasses override what they handle.
 */
public class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

    private final int minDistance;
    private final int minVelocity;

    public SwipeGestureListener(Activity activity) {
        ViewConfiguration configuration = ViewConfiguration.get(activity);
        // Four times the device's scaled touch slop, in pixels, so short drags don't count as
        // swipes.
        minDistance = configuration.getScaledTouchSlop() * 4;
        minVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 == null || e2 == null)
            return false;
        float dy = e2.getY() - e1.getY();
        float dx = e2.getX() - e1.getX();
        if (Math.abs(dy) < minDistance || Math.abs(dy) < Math.abs(dx) || Math.abs(velocityY) < minVelocity)
            return false;
        // Screen y grows downward, so a negative dy, e.g. from 200 to 50, is an upward swipe.
        return dy < 0 ? onSwipeUp(e1, e2) : onSwipeDown(e1, e2);
    }

    protected boolean onSwipeUp(MotionEvent e1, MotionEvent e2) {
        return false;
    }

    protected boolean onSwipeDown(MotionEvent e1, MotionEvent e2) {
        return false;
    }
}
