/*
 * Stand-in for the UPnP stack's "bridge" module: the protocol factory of a bridged UPnP service.
 * Requests are answered as by ContextProtocolFactory.
 */
package org.jupnp.bridge;

import org.jupnp.UpnpService;
import org.jupnp.protocol.ContextProtocolFactory;

public class BridgeProtocolFactory extends ContextProtocolFactory {

    public BridgeProtocolFactory(UpnpService upnpService) {
        super(upnpService);
    }
}
