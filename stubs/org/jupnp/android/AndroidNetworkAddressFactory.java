/*
 * Stand-in for the network address factory of the UPnP stack's Android layer (jUPnP has no Android
 * layer): jUPnP's factory, which also tells which local address shares a subnet with a peer.
 */
package org.jupnp.android;

import org.jupnp.transport.impl.NetworkAddressFactoryImpl;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class AndroidNetworkAddressFactory extends NetworkAddressFactoryImpl {

    public AndroidNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
        super(streamListenPort, multicastResponsePort);
    }

    /** The bind address in the subnet of the given IPv4/IPv6 address, or null if there is none. */
    public InetAddress getBindAddressInSubnetOf(byte[] address) {
        try {
            return getBindAddressInSubnetOf(InetAddress.getByAddress(address));
        } catch (UnknownHostException e) {
            return null;
        }
    }
}
