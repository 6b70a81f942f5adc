/*
 * show() and dismiss() post runnables to a Handler instead of acting at once. shownAt records when
 * the dialog actually appeared, or -1 if it has not. The pending flags ensure each runnable is
 * queued at most once. The Handler binds to the Looper of the thread that constructs the dialog.
 */
package com.evvera.android.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

import java.util.logging.Logger;

/**
 * ProgressDialog managing delayed show and minimum show duration
 * <p>
 * the dialog is not shown unless <strong>showDelay</strong> milliseconds have elapsed
 * after calling {@link #show() }
 * <p>
 * the dialog is guaranteed to last <strong>minShowTime</strong> milliseconds after being shown
 */
public class DelayedProgressDialog extends ProgressDialog {
    private static Logger LOG = Logger.getLogger(AppUtils.class.getName());

    private long shownAt = -1;
    private boolean dismissPending = false;
    private boolean showPending = false;
    /**
     * Set by dismiss() so that a show runnable that still fires does not display the dialog.
     */
    private boolean dismissRequested = false;
    private int minShowTime = 1000;
    private int showDelay = 1000;
    private Handler handler;

    public DelayedProgressDialog(Context context) {
        super(context);
        handler = new Handler();
    }

    private final Runnable dismissRunnable = new Runnable() {
        public void run() {
            dismissPending = false;
            shownAt = -1;
            try {
                DelayedProgressDialog.super.dismiss();
            } catch (Throwable t) {
                LOG.warning("cannot dismiss dialog: " + t);
            }
        }
    };

    private final Runnable showRunnable = new Runnable() {
        public void run() {
            showPending = false;
            if (dismissRequested)
                return;
            shownAt = System.currentTimeMillis();
            try {
                DelayedProgressDialog.super.show();
            } catch (Throwable t) {
                LOG.warning("cannot show dialog: " + t);
            }
        }
    };

    private void cancelPending() {
        if (handler == null)
            return;
        handler.removeCallbacks(dismissRunnable);
        handler.removeCallbacks(showRunnable);
    }

    @Override
    public void dismiss() {
        dismissRequested = true;
        handler.removeCallbacks(showRunnable);
        showPending = false;

        long now = System.currentTimeMillis();

        // If the dialog has been visible for less than minShowTime, the dismissal is delayed for
        // the remainder. Example: shown at 0 ms and dismissed at 300 ms with a 1000 ms minimum, it
        // closes 700 ms later. If the dialog was never shown, it closes at once.
        if (now - shownAt < minShowTime && shownAt != -1) {
            if (!dismissPending) {
                handler.postDelayed(dismissRunnable, minShowTime -
                        (now - shownAt));
                dismissPending = true;
            }
        } else {
            try {
                super.dismiss();
            } catch (Throwable t) {
                LOG.warning("cannot dismiss dialog: " + t);
            }
        }
    }

    public DelayedProgressDialog setShowDelay(int showDelay) {
        this.showDelay = showDelay;
        return this;
    }

    /**
     * Attaching to a window removes queued callbacks but keeps a pending delayed dismissal, so the
     * minimum show time still ends the dialog.
     */
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!dismissPending)
            cancelPending();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // After detaching, no queued show or dismiss runs.
        cancelPending();
    }

    @Override
    public void show() {
        // Resets visibility state and cancels a pending dismissal. A repeated show() while one is
        // already queued does not restart the delay.
        shownAt = -1;
        dismissRequested = false;
        handler.removeCallbacks(dismissRunnable);
        dismissPending = false;
        if (!showPending) {
            handler.postDelayed(showRunnable, showDelay);
            showPending = true;
        }
    }
}
