/*
 * Stand-in for the UPnP stack's "bridge" module: the configuration of a bridged UPnP service. It is
 * the stack's usual configuration plus the namespace of the link resources and the object that
 * forwards ports to the remote networks (the app's PortForwarder).
 */
package org.jupnp.bridge;

import org.jupnp.android.AndroidUpnpServiceConfiguration;

public class BridgeUpnpServiceConfiguration extends AndroidUpnpServiceConfiguration {

    private final Object portForwarder;

    public BridgeUpnpServiceConfiguration(int streamListenPort, Object portForwarder) {
        super(streamListenPort);
        this.portForwarder = portForwarder;
    }

    @Override
    public BridgeNamespace getNamespace() {
        return (BridgeNamespace) super.getNamespace();
    }

    @Override
    protected BridgeNamespace createNamespace() {
        return new BridgeNamespace();
    }

    public Object getPortForwarder() {
        return portForwarder;
    }
}
