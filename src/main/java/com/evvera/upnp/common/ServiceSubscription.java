package com.evvera.upnp.common;

import java.util.Map;
import java.util.logging.Logger;

import app.audio.CancellableTask;
import app.audio.ThreadExecutor;

import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;

/**
 * The Class ServiceSubscription.
 */
public abstract class ServiceSubscription extends org.jupnp.controlpoint.SubscriptionCallback implements CancellableTask {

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
	public ServiceSubscription(Service service, org.jupnp.controlpoint.ControlPoint upnpService) {
		super(service);
	}

	/**
	 * Logs the evented values of OpenHome services.
	 * 
	 * @param event
	 *            the subscription
	 */
	private void logEvents(org.jupnp.model.gena.GENASubscription event) {
		String serviceName = event.getService().getDevice().getDetails().getFriendlyName();

		// Only services whose name contains "OpenHome" are logged; every other event is skipped
		// without output.
		if (!serviceName.contains("OpenHome"))
			return;

		Map<String, org.jupnp.model.state.StateVariableValue> values = event.getCurrentValues();
		for (String key : values.keySet()) {
			log.info(String.format("%s: %s: %s", serviceName, key, values.get(key)));
		}
	}

	/* (non-Javadoc)
	 * @see org.jupnp.controlpoint.SubscriptionCallback#end()
	 */
	@Override
	public void end() {
		// The executor is static and shared by every subscription, so this call reaches work
		// queued by other subscriptions too.
		executor.interrupt();
		// Set before super.end() so that any event still queued is skipped by the check in eventReceived().
		cancelled = true;
		super.end();
	}

	/* (non-Javadoc)
	 * @see org.jupnp.controlpoint.SubscriptionCallback#ended(org.jupnp.model.gena.GENASubscription, org.jupnp.model.gena.CancelReason, org.jupnp.model.message.UpnpResponse)
	 */

	@Override
	public void ended(org.jupnp.model.gena.GENASubscription event, org.jupnp.model.gena.CancelReason response, UpnpResponse msg) {
	}
	
	/* (non-Javadoc)
	 * @see org.jupnp.controlpoint.SubscriptionCallback#established(org.jupnp.model.gena.GENASubscription)
	 */

	@Override
	public void established(org.jupnp.model.gena.GENASubscription event) {
		log.info("Established subscription " + event.getSubscriptionId() + " on service " + getService()
				+ " of device " + service.getDevice());
	}
	
	/* (non-Javadoc)
	 * @see app.audio.CancellableTask#isCancelled()
	 */

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	/* (non-Javadoc)
	 * @see org.jupnp.controlpoint.SubscriptionCallback#eventReceived(org.jupnp.model.gena.GENASubscription)
	 */

	@Override
	protected void eventReceived(final org.jupnp.model.gena.GENASubscription event) {
		// Events are handed to the shared static executor, so updateState runs there and never on
		// the thread that delivered the event.
		// Its values are copied now: the subscription refills one map at each event, so a queued
		// event read later would give the next event's values (an unmute lost to a volume change).
		final Map<String, org.jupnp.model.state.StateVariableValue> values = new java.util.LinkedHashMap<>(event.getCurrentValues());
		executor.submit(new Runnable() {

			@Override
			public void run() {
				// An event queued before end() cancelled this subscription can still run here, so it
				// is dropped once cancelled is set.
				if (cancelled)
					return;

				logEvents(event);
				
				updateState(values);
			}
		});
	}
	
	/* (non-Javadoc)
	 * @see org.jupnp.controlpoint.SubscriptionCallback#eventsMissed(org.jupnp.model.gena.GENASubscription, int)
	 */

	@Override
	public void eventsMissed(org.jupnp.model.gena.GENASubscription event, int remainingSeconds) {
	}
	
	/* (non-Javadoc)
	 * @see org.jupnp.controlpoint.SubscriptionCallback#failed(org.jupnp.model.gena.GENASubscription, org.jupnp.model.message.UpnpResponse, java.lang.Exception)
	 */

	@Override
	public void failed(org.jupnp.model.gena.GENASubscription event, UpnpResponse response, Exception exception) {
		// A null event is logged as a failed local subscription; otherwise its id is included in
		// the message.
		if (event != null)
			log.warning("Failed Establishing Remote subscription " + event.getSubscriptionId() + " on service "
					+ getService() + " of device " + service.getDevice() + ": "
					+ org.jupnp.controlpoint.SubscriptionCallback.createDefaultFailureMessage(response, exception));
		else
			log.warning("Failed Establishing Local subscription on service " + getService() + " of device "
					+ service.getDevice() + ": " + org.jupnp.controlpoint.SubscriptionCallback.createDefaultFailureMessage(response, exception));

	}
	
	/* (non-Javadoc)
	 * @see org.jupnp.controlpoint.SubscriptionCallback#failed(org.jupnp.model.gena.GENASubscription, org.jupnp.model.message.UpnpResponse, java.lang.Exception, java.lang.String)
	 */

	@Override
	protected void failed(org.jupnp.model.gena.GENASubscription event, UpnpResponse response, Exception exception, String defaultMessage) {
		log.warning(defaultMessage);
	}
	
	/* (non-Javadoc)
	 * @see org.jupnp.controlpoint.SubscriptionCallback#invalidMessage(org.jupnp.model.gena.RemoteGENASubscription, org.jupnp.model.UnsupportedDataException)
	 */

	@Override
	protected void invalidMessage(final org.jupnp.model.gena.RemoteGENASubscription subscriptionRequest,
			final org.jupnp.model.UnsupportedDataException exception) {

		// The failure callback runs on the shared executor, not on the caller's thread.
		executor.submit(new Runnable() {

			@Override
			public void run() {
				onActionFailed(subscriptionRequest, exception.getMessage(), exception);

			}
		});

	}

	/**
	 * Update state.
	 *
	 * @param values
	 *            the values
	 */
	protected abstract void updateState(Map<String, org.jupnp.model.state.StateVariableValue> values);

	/**
	 * Checks for variables.
	 *
	 * @param values
	 *            the values
	 * @param variableNames
	 *            the variable names
	 * @return true, if successful
	 */
	protected boolean hasVariables(Map<String, org.jupnp.model.state.StateVariableValue> values, String... variableNames) {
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
    protected void onActionFailed(final org.jupnp.model.gena.RemoteGENASubscription subscriptionRequest, final String externalActionString,
			final Exception exception) {
	
	}

}
