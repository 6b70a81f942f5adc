/*
 * Stand-in for the UPnP stack's "bridge" module: the stack's namespace, plus the paths under which
 * the links to remote networks are published.
 */
package org.jupnp.bridge;

import org.jupnp.model.Namespace;

import java.net.URI;

public class BridgeNamespace extends Namespace {

    public static final String LINK_SEGMENT = "/link";

    public URI getEndpointPath(String endpointId) {
        return appendPathToBaseURI(LINK_SEGMENT + "/" + endpointId);
    }
}
