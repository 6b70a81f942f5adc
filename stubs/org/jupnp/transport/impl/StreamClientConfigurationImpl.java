/*
 * Stand-in part of the UPnP stack: settings of StreamClientImpl.
 */
package org.jupnp.transport.impl;

import org.jupnp.transport.spi.AbstractStreamClientConfiguration;

import java.util.concurrent.ExecutorService;

public class StreamClientConfigurationImpl extends AbstractStreamClientConfiguration {

    public StreamClientConfigurationImpl(ExecutorService requestExecutorService) {
        super(requestExecutorService);
    }

    public StreamClientConfigurationImpl(ExecutorService requestExecutorService, int timeoutSeconds) {
        super(requestExecutorService, timeoutSeconds);
    }
}
