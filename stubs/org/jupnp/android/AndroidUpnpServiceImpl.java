/*
 * Stand-in for the UPnP service of the UPnP stack's Android layer (jUPnP has no Android layer):
 * jUPnP's service, with the protocol factory that publishes the current action request
 * (ContextProtocolFactory) and the router that hands out its network address factory
 * (AndroidRouter). Give it an AndroidUpnpServiceConfiguration.
 */
package org.jupnp.android;

import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.protocol.ContextProtocolFactory;
import org.jupnp.protocol.ProtocolFactory;
import org.jupnp.registry.Registry;
import org.jupnp.transport.Router;

public class AndroidUpnpServiceImpl extends UpnpServiceImpl {

    public AndroidUpnpServiceImpl(UpnpServiceConfiguration configuration) {
        super(configuration);
    }

    @Override
    protected ProtocolFactory createProtocolFactory() {
        return new ContextProtocolFactory(this);
    }

    @Override
    protected Router createRouter(ProtocolFactory protocolFactory, Registry registry) {
        return new AndroidRouter(getConfiguration(), protocolFactory);
    }

    @Override
    public AndroidRouter getRouter() {
        return (AndroidRouter) super.getRouter();
    }
}
