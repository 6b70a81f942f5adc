/*
 * Chain handler that skips its body once cancelled and otherwise runs handle2, releasing doneLatch
 * after the run.
 */
package com.evvera.castv2.utils;

import app.chain.ChainHandler;

import java.util.concurrent.CountDownLatch;
import java.util.logging.Logger;

public abstract class CancellableCallback<IN, OUT> extends ChainHandler<IN, OUT> {
	private static final Logger log = Logger.getLogger(CancellableCallback.class.getName());
	
	/**
	 * Has a count of one and is released by the first run of handle2, including a run that throws,
	 * because the countdown sits in finally.
	 */
	final CountDownLatch doneLatch = new CountDownLatch(1);
	volatile boolean cancelled = false;

	@Override
	public OUT handle(Exception exception, IN input, Object... extra) throws Exception {
		if (cancelled) {
			log.warning("not running cancelled callback");
			return null;
		}
		
		try {
			return handle2(exception, input, extra);
		} finally {
			doneLatch.countDown();
		}
	}

	protected abstract OUT handle2(Exception exception, IN input, Object... extra) throws Exception;
}
