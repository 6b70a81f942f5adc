/*
 * onResult receives the chain input as its error, and the first extra value, or null when there is
 * none, as data.
 */
package com.evvera.castv2.utils;

public abstract class ResultCallback<T0> extends CancellableCallback<Exception, Void> {
	@Override
	public Void handle2(Exception error, Exception result, Object... extra) throws Exception {
		T0 data = (T0)(extra.length == 0 ? null : extra[0]);
		onResult(result, data);
		return null;
	}

	protected abstract void onResult(Exception error, T0 data);
}
