/*
 * Stand-in part of the UPnP stack: a jUPnP ReceivingAction that publishes the request it answers
 * through ReceivingActionContext while the local action runs (created by ContextProtocolFactory).
 */
package org.jupnp.protocol.sync;

import org.jupnp.UpnpService;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.message.StreamRequestMessage;
import org.jupnp.model.message.StreamResponseMessage;
import org.jupnp.model.message.control.RemoteActionRequestMessage;
import org.jupnp.model.resource.ServiceControlResource;
import org.jupnp.transport.RouterException;

public class ContextReceivingAction extends ReceivingAction {

    public ContextReceivingAction(UpnpService upnpService, StreamRequestMessage inputMessage) {
        super(upnpService, inputMessage);
    }

    @Override
    protected StreamResponseMessage executeSync() throws RouterException {
        RemoteActionRequestMessage request = null;
        ServiceControlResource resource =
                getUpnpService().getRegistry().getResource(ServiceControlResource.class, getInputMessage().getUri());
        if (resource != null) {
            try {
                request = new RemoteActionRequestMessage(getInputMessage(), resource.getModel());
            } catch (ActionException e) {
                // an invalid request: ReceivingAction answers it with the error
            }
        }
        ReceivingActionContext.setRequest(request, getRemoteClientInfo().getExtraResponseHeaders());
        try {
            return super.executeSync();
        } finally {
            ReceivingActionContext.setRequest(null, null);
        }
    }
}
