package com.evvera.android.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

import app.audio.ThreadExecutor;

/**
 * The Android ThreadExecutor (ThreadExecutor.create loads it by name): tasks run on the main
 * thread, directly when already there.
 */
public class ThreadExecutorImpl extends ThreadExecutor {

	private static final Handler handler = new Handler(Looper.getMainLooper());

	public ThreadExecutorImpl() {
	}

	@Override
	protected boolean canRunDirectly() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	@Override
	protected void dispatch(final Runnable runnable, final CountDownLatch latch) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					runnable.run();
				} finally {
					if (latch != null) {
						latch.countDown();
					}
				}
			}
		});
	}
}
