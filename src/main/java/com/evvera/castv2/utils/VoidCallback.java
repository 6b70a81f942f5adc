/*
 * Listener that ignores the event value and arguments and just calls run.
 */
package com.evvera.castv2.utils;

public abstract class VoidCallback extends BaseCallback<Void> {
	@Override
	protected void dispatch(Void aVoid, Object... objects) {
		run();
	}

    protected abstract void run();
}
