/*
 * Stand-in part of the UPnP stack: settings of StreamServerImpl (0 listens on a free port).
 */
package org.jupnp.transport.impl;

import org.jupnp.transport.spi.StreamServerConfiguration;

public class StreamServerConfigurationImpl implements StreamServerConfiguration {

    private final int listenPort;
    private final int tcpConnectionBacklog;

    public StreamServerConfigurationImpl(int listenPort) {
        this(listenPort, 0);
    }

    public StreamServerConfigurationImpl(int listenPort, int tcpConnectionBacklog) {
        this.listenPort = listenPort;
        this.tcpConnectionBacklog = tcpConnectionBacklog;
    }

    @Override
    public int getListenPort() {
        return listenPort;
    }

    /** 0 lets the system choose. */
    public int getTcpConnectionBacklog() {
        return tcpConnectionBacklog;
    }
}
