/*
 * Listener that passes the event value and the first extra value, cast unchecked, to accept; no
 * extras throws ArrayIndexOutOfBoundsException.
 */
package com.evvera.castv2.utils;

public abstract class TwoArgCallback<T0, T1> extends BaseCallback<T0> {
	@Override
	protected void dispatch(T0 t0, Object... objects) {
		accept(t0, (T1) objects[0]);
	}

    protected abstract void accept(T0 t0, T1 t1);
}
