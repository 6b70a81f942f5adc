// Stand-in for the OneDrive SDK for Android 1.x (served by no registry): background work on a thread
// pool, callbacks on the main thread.
package com.onedrive.sdk.concurrency;

import android.os.Handler;
import android.os.Looper;

import com.onedrive.sdk.core.ClientException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DefaultExecutors implements IExecutors {
    private final ExecutorService background = Executors.newCachedThreadPool();
    private final Handler foreground = new Handler(Looper.getMainLooper());

    @Override
    public void performOnBackground(Runnable runnable) {
        background.execute(runnable);
    }

    @Override
    public <Result> void performOnForeground(final Result result, final ICallback<Result> callback) {
        foreground.post(new Runnable() {
            @Override
            public void run() {
                callback.success(result);
            }
        });
    }

    @Override
    public <Result> void performOnForeground(final ClientException ex, final ICallback<Result> callback) {
        foreground.post(new Runnable() {
            @Override
            public void run() {
                callback.failure(ex);
            }
        });
    }
}
