/*
 * Stand-in for the router of the UPnP stack's Android layer (jUPnP has no Android layer): jUPnP's
 * router, which also hands out its network address factory (jUPnP's Router interface no longer
 * does).
 */
package org.jupnp.android;

import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.protocol.ProtocolFactory;
import org.jupnp.transport.RouterImpl;
import org.jupnp.transport.spi.NetworkAddressFactory;

public class AndroidRouter extends RouterImpl {

    public AndroidRouter(UpnpServiceConfiguration configuration, ProtocolFactory protocolFactory) {
        super(configuration, protocolFactory);
    }

    /** Null while the router is disabled. */
    public NetworkAddressFactory getNetworkAddressFactory() {
        return networkAddressFactory;
    }
}
