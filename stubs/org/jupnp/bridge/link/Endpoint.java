/*
 * Stand-in for the UPnP stack's "bridge" module: one remote network that a link leads to, with the
 * app object that describes it.
 */
package org.jupnp.bridge.link;

import java.net.URL;

public class Endpoint {

    private final String id;
    private final URL callback;
    private final Object attachment;

    public Endpoint(String id, URL callback, Object attachment) {
        this.id = id;
        this.callback = callback;
        this.attachment = attachment;
    }

    public String getId() {
        return id;
    }

    public URL getCallback() {
        return callback;
    }

    public Object getAttachment() {
        return attachment;
    }
}
