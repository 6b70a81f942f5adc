/*
 * Stand-in part of the UPnP stack: the incoming action request that ReceivingActionContext hands
 * out, with the host addresses of its connection as strings.
 */
package org.jupnp.model.message.control;

import org.jupnp.model.action.ActionException;
import org.jupnp.model.message.Connection;
import org.jupnp.model.message.StreamRequestMessage;
import org.jupnp.model.meta.LocalService;

import java.net.InetAddress;

public class RemoteActionRequestMessage extends IncomingActionRequestMessage {

    public RemoteActionRequestMessage(StreamRequestMessage source, LocalService service) throws ActionException {
        super(source, service);
        setConnection(source.getConnection());
    }

    /** The address of this host that the client connected to, or null if unknown. */
    public String getLocalHostAddress() {
        Connection connection = getConnection();
        InetAddress address = connection != null ? connection.getLocalAddress() : null;
        return address != null ? address.getHostAddress() : null;
    }

    /** The client's address, or null if unknown. */
    public String getRemoteHostAddress() {
        Connection connection = getConnection();
        InetAddress address = connection != null ? connection.getRemoteAddress() : null;
        return address != null ? address.getHostAddress() : null;
    }
}
