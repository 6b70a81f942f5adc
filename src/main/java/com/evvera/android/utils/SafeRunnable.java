/*
 * Wraps a Runnable so that any Throwable it raises, Errors included, is logged with its stack
 * trace instead of reaching the thread that runs it.
 */
package com.evvera.android.utils;

import android.util.Log;

import java.util.logging.Logger;

public class SafeRunnable implements Runnable {
    private static final Logger log = Logger.getLogger(SafeRunnable.class.getName());

    final Runnable delegate;

    public SafeRunnable(Runnable delegate) {
        this.delegate = delegate;
    }

    @Override
    public void run() {
        try {
            delegate.run();
        } catch (Throwable t) {
            log.warning("SafeRunnable: " + t);
            log.warning(Log.getStackTraceString(t));
        }
    }
}
