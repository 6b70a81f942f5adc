/*
 * Stand-in for the UPnP stack's "bridge" module: the identity of a device proxied from a remote
 * network, naming the link endpoint it came through.
 */
package org.jupnp.bridge.link.proxy;

import org.jupnp.bridge.link.Endpoint;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.types.UDN;

public class ProxyDeviceIdentity extends DeviceIdentity {

    private final Endpoint endpoint;

    public ProxyDeviceIdentity(UDN udn, Endpoint endpoint) {
        super(udn);
        this.endpoint = endpoint;
    }

    public Endpoint getEndpoint() {
        return endpoint;
    }
}
