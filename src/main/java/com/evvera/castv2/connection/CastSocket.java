/*
 * Holds the connected socket and carries its "error" and "close" events between CastClient's I/O
 * code and the listeners it attaches.
 */
package com.evvera.castv2.connection;

import java.net.Socket;

public class CastSocket extends app.events.EventBus {
    public CastSocket(Socket socket) {
        super();
        this.socket = socket;
    }
    public Socket getSocket() {
        return socket;
    }

	Socket socket;
}
