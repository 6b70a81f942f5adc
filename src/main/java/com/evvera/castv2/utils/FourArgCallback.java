/*
 * Listener that hands the event value plus the first three extra values, cast unchecked, to
 * accept; fewer than three throws ArrayIndexOutOfBoundsException.
 */
package com.evvera.castv2.utils;

public abstract class FourArgCallback<T0, T1, T2, T3> extends BaseCallback<T0> {
	@Override
	protected void dispatch(T0 t0, Object... objects) {
		accept(t0, (T1) objects[0], (T2) objects[1], (T3) objects[2]);
	}

    protected abstract void accept(T0 t0, T1 t1, T2 t2, T3 t3);
}
