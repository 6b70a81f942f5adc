/*
 * Wraps a ConnectionManager service that is only queried, never subscribed: createCallback returns
 * null. getProtocolInfo reads the renderer's source and sink protocol lists with the short default
 * timeout.
 */
package com.evvera.upnp.av.service;

import app.upnp.dlna.action.ReflectiveOutputAction;
import app.upnp.dlna.action.UpnpAction;

import com.evvera.upnp.linn.PlayerListener;
import com.evvera.upnp.linn.service.LinnService;

import org.jupnp.model.meta.Service;

public class ConnectionManagerService extends LinnService {

    public ConnectionManagerService(org.jupnp.controlpoint.ControlPoint controlPoint, Service service, PlayerListener listener) {
        super(controlPoint, service, listener);
    }

    public static class ProtocolInfo {
        public static final String[] fieldNames = {"source", "sink"};
        public String source;
        public String sink;
    }

    @Override
    protected org.jupnp.controlpoint.SubscriptionCallback createCallback() {
        return null;
    }

    /**
     * Unlike the other actions, this one passes no InstanceID argument.
     */
    public ProtocolInfo getProtocolInfo() throws Exception {
        ReflectiveOutputAction<ProtocolInfo> action = new ReflectiveOutputAction<ProtocolInfo>(controlPoint, service, "GetProtocolInfo", ProtocolInfo.class);
        action.setTimeoutMs(UpnpAction.defaultShortTimeoutMs);
        return action.getReturnValue();
    }
}
