/*
 * Starts every task in parallel on the shared thread pool and waits, on its own background thread,
 * until each task has counted down a common latch. It then runs onFinished on the UI thread,
 * whether it finishes normally or is cancelled.
 */
package com.evvera.android.utils;

import android.os.AsyncTask;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Logger;

/** @noinspection unchecked*/
public class ParallelTaskWaiter<T extends LatchTask> extends AsyncTask<Void, Void, Void> {
    private static final Logger LOG = Logger.getLogger(ParallelTaskWaiter.class.getName());

    protected Runnable onFinished;
    protected List<T> tasks;

    public ParallelTaskWaiter(List<T> tasks, Runnable onFinished) {
        this.tasks = tasks;
        this.onFinished = onFinished;
    }

    protected void notifyDone() {
        // onFinished must be non-null, since it is run directly here.
        onFinished.run();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // One count per task; with an empty list, await returns at once.
        CountDownLatch latch = new CountDownLatch(tasks.size());

        for(T task: tasks) {
            // set before it runs, so a task cancelled while still queued counts down too
            task.latch = latch;
            task.executeOnExecutor(THREAD_POOL_EXECUTOR, latch);
        }
        LOG.info("waiting for " + tasks.size() + " tasks to complete...");

        try {
            latch.await();
        } catch (InterruptedException e) {
            // Interrupted while waiting: the tasks are cancelled, then the latch is awaited again
            // so that each task's cancel callback releases its count.
            LOG.info("cancelling all tasks...");

            for(T task: tasks) {
                task.cancel(true);
            }

            try {
                LOG.info("waiting for task to cancel...");
                latch.await();
            } catch (InterruptedException e1) {
                // A second interrupt ends the wait without confirming that the counts reached
                // zero.
                LOG.info("all tasks are cancelled");
            }
        }
        return null;
    }

    @Override
    protected void onCancelled() {
        notifyDone();
    }

    @Override
    protected void onPostExecute(Void dummy) {
        notifyDone();
        super.onPostExecute(dummy);
    }
}
