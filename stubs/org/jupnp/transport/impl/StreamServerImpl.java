/*
 * Stand-in part of the UPnP stack: jUPnP's own stream servers need a servlet container or Jetty 9+,
 * which cannot share the class path with the app's Jetty 8. This one serves UPnP HTTP requests
 * (descriptors, control, eventing) with the JDK's com.sun.net.httpserver and jUPnP's
 * HttpExchangeUpnpStream.
 */
package org.jupnp.transport.impl;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.jupnp.model.message.Connection;
import org.jupnp.transport.Router;
import org.jupnp.transport.spi.InitializationException;
import org.jupnp.transport.spi.StreamServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.logging.Logger;

public class StreamServerImpl implements StreamServer<StreamServerConfigurationImpl> {

    private static final Logger log = Logger.getLogger(StreamServerImpl.class.getName());

    protected final StreamServerConfigurationImpl configuration;
    protected HttpServer server;

    public StreamServerImpl(StreamServerConfigurationImpl configuration) {
        this.configuration = configuration;
    }

    @Override
    public synchronized void init(InetAddress bindAddress, Router router) throws InitializationException {
        try {
            server = HttpServer.create(new InetSocketAddress(bindAddress, configuration.getListenPort()),
                    configuration.getTcpConnectionBacklog());
        } catch (IOException e) {
            throw new InitializationException("could not bind the stream server to " + bindAddress + ": " + e, e);
        }
        server.createContext("/", exchange -> {
            log.fine("received " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
            new HttpExchangeUpnpStream(router.getProtocolFactory(), exchange) {
                @Override
                protected Connection createConnection() {
                    return new ExchangeConnection(exchange);
                }
            }.run();
        });
        server.setExecutor(router.getConfiguration().getStreamServerExecutorService());
        log.info("stream server bound to " + server.getAddress());
    }

    @Override
    public synchronized int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public StreamServerConfigurationImpl getConfiguration() {
        return configuration;
    }

    @Override
    public synchronized void run() {
        server.start();
    }

    @Override
    public synchronized void stop() {
        if (server != null) {
            server.stop(1);
        }
    }

    /** The connection of one exchange; the JDK server does not tell when a client goes away. */
    protected static class ExchangeConnection implements Connection {

        private final HttpExchange exchange;

        public ExchangeConnection(HttpExchange exchange) {
            this.exchange = exchange;
        }

        @Override
        public boolean isOpen() {
            // Fixed at true, so ReceivingActionContext.throwIfRequestCancelled never ends an
            // action served through this server, even after the client has closed its connection.
            return true;
        }

        @Override
        public InetAddress getRemoteAddress() {
            return exchange.getRemoteAddress() != null ? exchange.getRemoteAddress().getAddress() : null;
        }

        @Override
        public InetAddress getLocalAddress() {
            return exchange.getLocalAddress() != null ? exchange.getLocalAddress().getAddress() : null;
        }
    }
}
