/*
 * Shared event types: the Listener callback, the ListenerGroup contract that EventBus dispatches
 * through, and an empty args array for posts without extras.
 */
package app.events;

public class Events {

	public static final Object[] EMPTY_ARGS = new Object[0];

	public static interface Listener<A0> {
		public void onEvent(A0 arg0, Object... args);
	}

	public static interface ListenerGroup<A0> {

		public boolean dispatch(A0 arg0, Object... args);

		public void addListener(Listener<A0> l);

		public void addPendingListener(Listener<A0> l);

		public void removeListener(Listener<A0> l);

		public int size();
	}

}
