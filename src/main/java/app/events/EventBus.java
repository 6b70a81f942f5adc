/*
 * Routes posted events to per-id listener groups, creating a ListenerList group on the first
 * subscription to an id. Subscribing and unsubscribing post the id under "newListener" and
 * "removeListener", so listeners on those ids see each change.
 */
package app.events;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.events.Events.Listener;
import app.events.Events.ListenerGroup;

public class EventBus {

	protected int maxListeners = 10;
	protected final boolean allowDuplicates;
	protected final Map<Object, ListenerGroup> listenerGroups;

	public EventBus() {
		this(false);
	}

	public EventBus(boolean allowDuplicates) {
		this(allowDuplicates, new ConcurrentHashMap());
	}

	/**
	 * Subscribing casts listenerGroups to ConcurrentHashMap, so a subclass must pass one.
	 */
	protected EventBus(boolean allowDuplicates, Map listenerGroups) {
		this.allowDuplicates = allowDuplicates;
		this.listenerGroups = listenerGroups;
	}

	// This method doesn't register anything!
	protected <A0> ListenerGroup<A0> createListenerGroup() {
		return new ListenerList<A0>(allowDuplicates);
	}

	public <A0> boolean post(Object id, A0 arg0) {
		return post(id, arg0, Events.EMPTY_ARGS);
	}

	public <A0> boolean post(Object id, A0 arg0, Object... args) {
		ListenerGroup<A0> group = getListenerGroup(id, false);
		// False when the id has no group; a ListenerList group also returns false when it is
		// empty. A null id throws IllegalArgumentException.
		return group != null ? group.dispatch(arg0, args) : false;
	}

	protected <A0> ListenerGroup<A0> getListenerGroup(Object id2,
			boolean create) {
		if (id2 == null) {
			throw new IllegalArgumentException("an eventID may not be null");
		}
		ListenerGroup group = (ListenerGroup<A0>) listenerGroups.get(id2);
		if (create && group == null) {
			ListenerGroup newGroup = createListenerGroup();
			group = (ListenerGroup) ((ConcurrentHashMap) listenerGroups)
					.putIfAbsent(id2, newGroup);
			// race condition resolved:
			group = group != null ? group : newGroup;
		}
		return group;
	}

	public <A0> EventBus subscribe(Object id, Listener<A0> listener) {
		if (listener != null) {
			// Announced before the limit check, so it fires even if subscribing then throws.
			post("newListener", id);
			ListenerGroup group = getListenerGroup(id, true);

			// Example: with maxListeners at 10, an eleventh listener on one id throws, even a
			// duplicate that would otherwise be ignored.
			if (group.size() >= maxListeners) {
				throw new IllegalStateException("Exceeded maxListenener count of "
						+ maxListeners);
			}

			group.addListener(listener);
		}
		return this;
	}

	public <A0> EventBus subscribeDeferred(Object id, Listener<A0> listener) {
		if (listener != null) {
			post("newListener", id);
			ListenerGroup group = getListenerGroup(id, true);

			if (group.size() >= maxListeners) {
				throw new IllegalStateException("Exceeded maxListenener count of "
						+ maxListeners);
			}

			// A ListenerList adds this listener at once and drops it during the next dispatch,
			// after that dispatch's snapshot, so it gets that event and none after.
			group.addPendingListener(listener);
		}
		return this;
	}

	public <A0> EventBus unsubscribe(Object id, Listener<A0> listener) {
		if (listener != null) {
			ListenerGroup<A0> group = getListenerGroup(id, false);
			if (group != null) {
				group.removeListener(listener);
			}

			// Posted even when no group existed or the listener was not registered.
			post("removeListener", id);
		}
		return this;
	}

}
