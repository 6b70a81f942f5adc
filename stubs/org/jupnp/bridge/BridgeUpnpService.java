/*
 * Stand-in for the UPnP stack's "bridge" module (links to UPnP networks elsewhere; jUPnP has no
 * such module): a UPnP service with a bridge configuration and a link manager.
 */
package org.jupnp.bridge;

import org.jupnp.UpnpService;
import org.jupnp.bridge.link.LinkManager;

public interface BridgeUpnpService extends UpnpService {

    @Override
    BridgeUpnpServiceConfiguration getConfiguration();

    LinkManager getLinkManager();
}
