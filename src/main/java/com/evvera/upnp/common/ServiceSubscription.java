package com.evvera.upnp.common;

import java.util.Map;
import java.util.logging.Logger;

import app.audio.CancellableTask;
import app.audio.ThreadExecutor;

import s.c.a.i.s.i_2;
import s.c.a.i.t.o_2;

/**
 * The Class ServiceSubscription.
 */
public abstract class ServiceSubscription extends s.c.a.h.d implements CancellableTask {

	/** The log. */
	private static final Logger log = Logger.getLogger(ServiceSubscription.class.getName());

	/** The executor. */
	protected static ThreadExecutor executor = ThreadExecutor.create();

	/** The cancelled. */
	protected volatile boolean cancelled;

	/**
	 * Instantiates a new service subscription.
	 *
	 * @param service
	 *            the service
	 * @param upnpService
	 *            the upnp service
	 */
	public ServiceSubscription(o_2 service, s.c.a.h.b upnpService) {
		super(service);
	}

	/**
	 * Logs the evented values of OpenHome services.
	 * 
	 * @param event
	 *            the subscription
	 */
	private void logEvents(s.c.a.i.r.b event) {
		String serviceName = event.i().d().n().d();

		// Only services whose name contains "OpenHome" are logged; every other event is skipped
		// without output.
		if (!serviceName.contains("OpenHome"))
			return;

		Map<String, s.c.a.i.w.d> values = event.f();
		for (String key : values.keySet()) {
			log.info(String.format("%s: %s: %s", serviceName, key, values.get(key)));
		}
	}

	/* (non-Javadoc)
	 * @see s.c.a.h.d#b()
	 */
	@Override
	public void b() {
		// The executor is static and shared by every subscription, so this call reaches work
		// queued by other subscriptions too.
		executor.interrupt();
		// Set before super.b() so that any event still queued is skipped by the check in k().
		cancelled = true;
		super.b();
	}

	/* (non-Javadoc)
	 * @see s.c.a.h.d#e(s.c.a.i.r.b, s.c.a.i.r.a, s.c.a.i.s.i_2)
	 */

	@Override
	public void e(s.c.a.i.r.b event, s.c.a.i.r.a response, i_2 msg) {
	}
	
	/* (non-Javadoc)
	 * @see s.c.a.h.d#h(s.c.a.i.r.b)
	 */

	@Override
	public void h(s.c.a.i.r.b event) {
		log.info("Established subscription " + event.k() + " on service " + p()
				+ " of device " + l.d());
	}
	
	/* (non-Javadoc)
	 * @see app.audio.CancellableTask#isCancelled()
	 */

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	/* (non-Javadoc)
	 * @see s.c.a.h.d#k(s.c.a.i.r.b)
	 */

	@Override
	protected void k(final s.c.a.i.r.b event) {
		// Events are handed to the shared static executor, so updateState runs there and never on
		// the thread that delivered the event.
		executor.submit(new Runnable() {

			@Override
			public void run() {
				// An event queued before b() cancelled this subscription can still run here, so it
				// is dropped once cancelled is set.
				if (cancelled)
					return;

				logEvents(event);
				
				updateState(event.f());
			}
		});
	}
	
	/* (non-Javadoc)
	 * @see s.c.a.h.d#l(s.c.a.i.r.b, int)
	 */

	@Override
	public void l(s.c.a.i.r.b event, int remainingSeconds) {
	}
	
	/* (non-Javadoc)
	 * @see s.c.a.h.d#m(s.c.a.i.r.b, s.c.a.i.s.i_2, java.lang.Exception)
	 */

	@Override
	public void m(s.c.a.i.r.b event, i_2 response, Exception exception) {
		// A null event is logged as a failed local subscription; otherwise its id is included in
		// the message.
		if (event != null)
			log.warning("Failed Establishing Remote subscription " + event.k() + " on service "
					+ p() + " of device " + l.d() + ": "
					+ s.c.a.h.d.a(response, exception));
		else
			log.warning("Failed Establishing Local subscription on service " + p() + " of device "
					+ l.d() + ": " + s.c.a.h.d.a(response, exception));

	}
	
	/* (non-Javadoc)
	 * @see s.c.a.h.d#n(s.c.a.i.r.b, s.c.a.i.s.i_2, java.lang.Exception, java.lang.String)
	 */

	@Override
	protected void n(s.c.a.i.r.b event, i_2 response, Exception exception, String defaultMessage) {
		log.warning(defaultMessage);
	}
	
	/* (non-Javadoc)
	 * @see s.c.a.h.d#r(s.c.a.i.r.d, java.lang.String, java.lang.Exception)
	 */

	@Override
	protected void r(final s.c.a.i.r.d subscriptionRequest, final String externalActionString,
			final Exception exception) {

		// The failure callback runs on the shared executor, not on the caller's thread.
		executor.submit(new Runnable() {

			@Override
			public void run() {
				onActionFailed(subscriptionRequest, externalActionString, exception);

			}
		});

	}

	/**
	 * Update state.
	 *
	 * @param values
	 *            the values
	 */
	protected abstract void updateState(Map<String, s.c.a.i.w.d> values);

	/**
	 * Checks for variables.
	 *
	 * @param values
	 *            the values
	 * @param variableNames
	 *            the variable names
	 * @return true, if successful
	 */
	protected boolean hasVariables(Map<String, s.c.a.i.w.d> values, String... variableNames) {
		// Stops at the first missing name and logs only that one. An empty variableNames list
		// returns true.
		for (String variableName : variableNames) {
			if (!values.containsKey(variableName)) {
				log.warning("could not find evented variable " + variableName);
				return false;
			}
		}
		return true;
	}
	
    /**
     * Does nothing by default. Subclasses that override it run on the executor thread.
     */
    protected void onActionFailed(final s.c.a.i.r.d subscriptionRequest, final String externalActionString,
			final Exception exception) {
	
	}

}
