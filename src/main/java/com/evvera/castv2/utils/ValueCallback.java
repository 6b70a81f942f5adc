/*
 * Listener that passes only the event value to accept, ignoring any extra arguments.
 */
package com.evvera.castv2.utils;

public abstract class ValueCallback<T> extends BaseCallback<T> {
	@Override
	protected void dispatch(T t, Object... objects) {
		accept(t);
	}

    protected abstract void accept(T t);
}
