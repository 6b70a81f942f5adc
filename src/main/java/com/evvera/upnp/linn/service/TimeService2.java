package com.evvera.upnp.linn.service;

import app.upnp.dlna.action.ReflectiveOutputAction;
import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.linn.LinnDS;

import org.jupnp.model.meta.Service;

/**
 * Exposes the device's Time action, read reflectively into an AbstractRenderer.Time.
 * createCallback returns null, so subscribe never starts a subscription for this service.
 */
public class TimeService2 extends LinnService {
	public TimeService2(org.jupnp.controlpoint.ControlPoint controlPoint, Service service, LinnDS ds) {
		super(controlPoint, service, ds);
	}

	@Override
	protected org.jupnp.controlpoint.SubscriptionCallback createCallback() {
		return null;
	}

	public AbstractRenderer.Time getTime() throws org.jupnp.model.action.ActionException {
		ReflectiveOutputAction<AbstractRenderer.Time> action = new ReflectiveOutputAction<AbstractRenderer.Time>(
			controlPoint, service, "Time", AbstractRenderer.Time.class);
		return action.getReturnValue();
	}
}
