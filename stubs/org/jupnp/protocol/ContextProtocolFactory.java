/*
 * Stand-in part of the UPnP stack: jUPnP's protocol factory, answering control requests with
 * ContextReceivingAction so that local actions can read their request via ReceivingActionContext.
 */
package org.jupnp.protocol;

import org.jupnp.UpnpService;
import org.jupnp.model.message.StreamRequestMessage;
import org.jupnp.protocol.sync.ContextReceivingAction;
import org.jupnp.protocol.sync.ReceivingAction;

public class ContextProtocolFactory extends ProtocolFactoryImpl {

    public ContextProtocolFactory(UpnpService upnpService) {
        super(upnpService);
    }

    @Override
    protected ReceivingAction createReceivingAction(StreamRequestMessage message) {
        return new ContextReceivingAction(getUpnpService(), message);
    }
}
