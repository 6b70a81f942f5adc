/*
 * Adapts Events.Listener to dispatch, so subclasses can unpack the extra event arguments into
 * typed parameters.
 */
package com.evvera.castv2.utils;

import app.events.Events;

abstract class BaseCallback<T> implements Events.Listener<T> {
	protected abstract void dispatch(T t, Object... objects);

    @Override
    public void onEvent(T t, Object... objects) {
		dispatch(t, objects);
	}
}
