/*
 * Stand-in for the UPnP stack's "bridge" module: a link published under the bridge namespace; the
 * subclass names the link manager that keeps it.
 */
package org.jupnp.bridge.link;

import java.net.URI;
import java.net.URL;

public abstract class EndpointResource {

    private final URI path;
    private final URL localEndpointURL;
    private final Endpoint endpoint;

    public EndpointResource(URI path, URL localEndpointURL, Endpoint endpoint) {
        this.path = path;
        this.localEndpointURL = localEndpointURL;
        this.endpoint = endpoint;
    }

    public abstract LinkManager getLinkManager();

    public URI getPath() {
        return path;
    }

    public URL getLocalEndpointURL() {
        return localEndpointURL;
    }

    public Endpoint getEndpoint() {
        return endpoint;
    }
}
