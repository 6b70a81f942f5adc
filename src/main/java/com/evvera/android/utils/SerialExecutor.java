/*
 * Runs submitted tasks one at a time, in submission order, on an underlying executor. Each task is
 * wrapped so that when it finishes, even by throwing, scheduleNext passes the next queued task on.
 * active holds the running wrapper and is null when idle, so execute starts scheduling only when
 * nothing is running.
 */
package com.evvera.android.utils;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

public class SerialExecutor implements Executor {
    final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
    Executor executor;
    Runnable active;

    public SerialExecutor(Executor executor) {
        this.executor = executor;
    }

    protected void scheduleNext() {
        synchronized (this) {
            if ((active = tasks.poll()) != null) {
                executor.execute(active);
            }
        }
    }

    public synchronized void execute(final Runnable r) {
        tasks.offer(new Runnable() {
            public void run() {
                try {
                    r.run();
                } finally {
                    scheduleNext();
                }
            }
        });
        if (active == null) {
            scheduleNext();
        }
    }
}
