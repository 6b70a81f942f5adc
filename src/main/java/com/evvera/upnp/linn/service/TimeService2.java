package com.evvera.upnp.linn.service;

import app.upnp.dlna.action.ReflectiveOutputAction;
import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.linn.LinnDS;

import s.c.a.i.t.o_2;

/**
 * Has no event subscription. The time is read on demand through the Time action.
 */
public class TimeService2 extends LinnService {
	public TimeService2(s.c.a.h.b controlPoint, o_2 service, LinnDS ds) {
		super(controlPoint, service, ds);
	}

	@Override
	protected s.c.a.h.d createCallback() {
		return null;
	}

	public AbstractRenderer.Time getTime() throws s.c.a.i.q.c {
		ReflectiveOutputAction<AbstractRenderer.Time> action = new ReflectiveOutputAction<AbstractRenderer.Time>(
			controlPoint, service, "Time", AbstractRenderer.Time.class);
		return action.getReturnValue();
	}
}
