package app.events;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

import app.events.Events.Listener;
import app.events.Events.ListenerGroup;

public class ListenerList<A0> implements ListenerGroup<A0> {


	/**
	 * List of listeners this class is delegating for.
	 */
	protected Collection<Listener<A0>> listeners = createListenerCollection();
	protected Collection<Listener<A0>> pending = null;

	protected boolean allowDuplicates;

	public ListenerList(boolean allowDuplicates) {
		this.allowDuplicates = allowDuplicates;
	}

	public boolean dispatch(A0 arg0, Object... args) {
		// True when any listener was registered at entry, even if it is removed below as pending.
		int size = size();
		boolean dispatching = size > 0;
		// Snapshot the listeners so they can be mutated safely.
		if (dispatching) {
			final Collection<Listener<A0>> snapshot;
			//if pending listeners pending, remove any listener that is pending to be removed
			if (pending != null) {
				// The snapshot is copied before pending listeners are removed, so they still
				// receive this one event.
				synchronized (this) {
					snapshot = new ArrayList(listeners);
					listeners.removeAll(pending);
					pending.clear();
				}
			} else {
				// With no pending removals the copy-on-write list is iterated directly; its
				// iterator ignores concurrent changes.
				snapshot = listeners;
			}
			// Dispatch to snapshot
			for (Listener listener : snapshot) {
				listener.onEvent(arg0, args);
			}
		}
		return dispatching;
	}

	public void removeListener(Listener<A0> listener) {
		if (listener != null) {
			listeners.remove(listener);
		}
	}

	/**
	 * One-shot listener: added now and dropped after the next dispatch. If it was already
	 * registered normally and duplicates are disallowed, that registration is dropped then too.
	 */
	public synchronized void addPendingListener(Listener<A0> listener) {
		if (listener != null) {
			addListenerNow(listener);
			if (pending == null) {
				pending = createListenerCollection();
			}
			if (allowDuplicates || !pending.contains(listener)) {
				pending.add(listener);
			}
		}

	}

	public int size() {
		return listeners.size();
	}

	public void addListener(Listener<A0> listener) {
		if (listener != null) {
			boolean allow = this.allowDuplicates;
			// With duplicates disallowed, an already-registered listener is ignored.
			if (!allow) {
				synchronized (this) {
					allow = !listeners.contains(listener);
				}
			}
			if (allow) {
				listeners.add(listener);
			}
		}
	}

	public void addListenerNow(Listener<A0> listener) {
		addListener(listener);
	}

	/**
	 * Copy-on-write lets dispatch iterate while other threads add or remove listeners.
	 */
	protected Collection<Listener<A0>> createListenerCollection() {
		//serving both:
		//* iterating while
		//* adding to duplicate check list
		return new CopyOnWriteArrayList<Listener<A0>>();
	}

}
