package com.evvera.android.utils;

import android.os.AsyncTask;

import java.util.concurrent.CountDownLatch;
import java.util.logging.Logger;

/**
 * Runs compute() in the background and counts down the latch given as its first execute argument
 * when it finishes or is cancelled.
 */
public abstract class LatchTask<RT> extends AsyncTask<CountDownLatch, Void, Void> {

    private static final Logger LOG = Logger.getLogger(LatchTask.class.getName());
    RT result;
    CountDownLatch latch;

    /**
     * Does nothing when no latch was given: ParallelTaskWaiter sets it before the task runs, and
     * doInBackground stores the one it is executed with.
     */
    private void releaseLatch() {
        if(latch == null)
            return;
        latch.countDown();
    }

    protected abstract RT compute();

    @Override
    protected Void doInBackground(CountDownLatch... params) {
        latch = params[0];
        result = compute();
        return null;
    }

    /**
     * Null until compute() has returned.
     */
    public RT getResult() {
        return result;
    }

    @Override
    protected void onCancelled() {
        releaseLatch();
    }

    @Override
    protected void onPostExecute(Void dummy) {
        releaseLatch();
    }

}
