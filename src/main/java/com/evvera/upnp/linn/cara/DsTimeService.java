/*
 * Reads the renderer's playback position in seconds on demand through the Seconds action.
 */
package com.evvera.upnp.linn.cara;

import app.upnp.dlna.action.SingleOutputAction;
import com.evvera.upnp.linn.LinnDS;
import com.evvera.upnp.linn.service.LinnService;

import org.jupnp.model.action.ActionException;
import org.jupnp.model.meta.Service;

public class DsTimeService extends LinnService {

    public DsTimeService(org.jupnp.controlpoint.ControlPoint controlPoint, Service service, LinnDS mediaPlayer) {
        super(controlPoint, service, mediaPlayer);
    }

    @Override
    protected org.jupnp.controlpoint.SubscriptionCallback createCallback() {
        return null;
    }

    public long getSeconds() throws ActionException {
        SingleOutputAction<Long> action = new SingleOutputAction<>(
                controlPoint, service,
                "Seconds");

        return action.getReturnValue();
    }
}
