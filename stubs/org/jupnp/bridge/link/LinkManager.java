/*
 * Stand-in for the UPnP stack's "bridge" module: keeps the links to remote networks. The devices of
 * a remote network would come from the remote bridge, which this build has no client for: a
 * link is registered, and its proxy devices (ProxyLocalDevice) leave the registry with it.
 */
package org.jupnp.bridge.link;

import org.jupnp.bridge.BridgeUpnpService;
import org.jupnp.bridge.link.proxy.ProxyLocalDevice;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.registry.DefaultRegistryListener;
import org.jupnp.registry.RegistryListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class LinkManager {

    private static final Logger log = Logger.getLogger(LinkManager.class.getName());

    /** Told about each device of a remote network while its link is registered. */
    public interface ProgressListener {

        void deviceLoading(String deviceName);

        /** Checked between steps: true ends the registration. */
        boolean isAborted();
    }

    private final BridgeUpnpService upnpService;
    private final Map<String, EndpointResource> links = new ConcurrentHashMap<>();
    private final RegistryListener deviceDiscovery = new DefaultRegistryListener();

    public LinkManager(BridgeUpnpService upnpService) {
        this.upnpService = upnpService;
    }

    /** The listener the bridge adds to the local registry. */
    public RegistryListener getDeviceDiscovery() {
        return deviceDiscovery;
    }

    /** Registers the link; false when the registration was aborted. */
    public boolean registerAndPut(EndpointResource resource, ProgressListener listener) {
        if (listener != null && listener.isAborted()) {
            return false;
        }
        links.put(resource.getEndpoint().getId(), resource);
        log.info("registered link to " + resource.getEndpoint().getCallback());
        return true;
    }

    /** Removes the link and the devices that came through it; a null link does nothing. */
    public void deregisterAndDelete(EndpointResource resource) {
        if (resource == null) {
            return;
        }
        Endpoint endpoint = resource.getEndpoint();
        links.remove(endpoint.getId());
        List<LocalDevice> proxies = new ArrayList<>();
        for (LocalDevice device : upnpService.getRegistry().getLocalDevices()) {
            if (device instanceof ProxyLocalDevice
                    && ((ProxyLocalDevice) device).getIdentity().getEndpoint() == endpoint) {
                proxies.add(device);
            }
        }
        for (LocalDevice device : proxies) {
            upnpService.getRegistry().removeDevice(device);
        }
        log.info("removed link to " + endpoint.getCallback());
    }
}
