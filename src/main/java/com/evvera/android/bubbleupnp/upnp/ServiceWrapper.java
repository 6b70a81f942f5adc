/*
 * Adapts an existing UpnpService to the bridge service interface. Registry, router, control point
 * and lifecycle calls are forwarded to the wrapped service, while the configuration and a link
 * manager are held here. The constructor builds the link manager and registers its device
 * discovery as a registry listener, so it is told of registry changes.
 */
package com.evvera.android.bubbleupnp.upnp;

import org.jupnp.UpnpService;
import org.jupnp.bridge.BridgeUpnpService;
import org.jupnp.bridge.BridgeUpnpServiceConfiguration;

public class ServiceWrapper implements BridgeUpnpService {

    final private UpnpService delegate;
    final private BridgeUpnpServiceConfiguration configuration;
    /**
     * This field holds the link manager, which is separate from the transport router that
     * getRouter returns from the wrapped service.
     */
    final private org.jupnp.bridge.link.LinkManager router;

    public ServiceWrapper(UpnpService delegate, BridgeUpnpServiceConfiguration configuration) {
        this.delegate = delegate;
        this.configuration = configuration;
        // createRouter is called from the constructor, so an override runs before the subclass's
        // own fields are initialised.
        this.router = createRouter();
        getRegistry().addListener(router.getDeviceDiscovery());
    }

    protected org.jupnp.bridge.link.LinkManager createRouter() {
        return new org.jupnp.bridge.link.LinkManager(this);
    }

    @Override
    public BridgeUpnpServiceConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public org.jupnp.protocol.ProtocolFactory getProtocolFactory() {
        // A new protocol factory is built on each call; it is not cached.
        return new org.jupnp.bridge.BridgeProtocolFactory(this);
    }

    @Override
    public org.jupnp.registry.Registry getRegistry() {
        return delegate.getRegistry();
    }

    @Override
    public org.jupnp.bridge.link.LinkManager getLinkManager() {
        return router;
    }

    @Override
    public org.jupnp.transport.Router getRouter() {
        return delegate.getRouter();
    }

    @Override
    public org.jupnp.controlpoint.ControlPoint getControlPoint() {
        return delegate.getControlPoint();
    }

    @Override
    public void shutdown() {
        delegate.shutdown();
    }

    @Override
    public void startup() {
        delegate.startup();
    }


}
