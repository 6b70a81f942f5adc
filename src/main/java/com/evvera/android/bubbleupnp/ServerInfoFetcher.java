/*
 * Fetches a remote server's capabilities over XML-RPC: the constructor targets the host's
 * "/xmlrpc" path through the app's shared HTTP client, and fetchServerInfo calls the getServerInfo
 * method, casts the reply to a Map and wraps it in RendererCapabilities.
 */
package com.evvera.android.bubbleupnp;

import com.evvera.upnp.bubbleupnpserver.RendererCapabilities;

import java.net.URI;
import java.util.Map;
import java.util.logging.Logger;

import org.xmlrpc.android.XMLRPCClient;

public class ServerInfoFetcher {
    private static final Logger LOGGER = Logger.getLogger(ServerInfoFetcher.class.getName());
    XMLRPCClient xmlRpcClient;

    public ServerInfoFetcher(RemoteServer settings) {
        this.xmlRpcClient = new XMLRPCClient(URI.create(settings.getHost() + "/xmlrpc"), BubbleUpnpApp.getInstance2().getImageCache());
    }

    public RendererCapabilities fetchServerInfo() throws org.xmlrpc.android.XMLRPCException {
        Map serverInfo = (Map) this.xmlRpcClient.call("upnpbridge.getServerInfo");
        LOGGER.info("server info: " + serverInfo);
        return new RendererCapabilities(serverInfo);
    }
}
