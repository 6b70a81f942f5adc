/*
 * Stand-in for the static request API of the UPnP stack's ReceivingAction (the app's Cling build had
 * one; jUPnP hands a RemoteClientInfo to each action instead). ContextReceivingAction fills it
 * for the thread that runs a local action; the tests on the current client read the request's
 * address and User-Agent. Outside a remote action (a call from within the app) there is no
 * request and every test is false.
 */
package org.jupnp.protocol.sync;

import org.jupnp.http.RequestInfo;
import org.jupnp.model.message.Connection;
import org.jupnp.model.message.UpnpHeaders;
import org.jupnp.model.message.control.RemoteActionRequestMessage;
import org.jupnp.model.profile.RemoteClientInfo;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Locale;
import java.util.concurrent.CancellationException;

public class ReceivingActionContext {

    private static final ThreadLocal<RemoteActionRequestMessage> requestMessage = new ThreadLocal<>();
    private static final ThreadLocal<UpnpHeaders> extraResponseHeaders = new ThreadLocal<>();

    /** The action request this thread is answering, or null outside a remote action. */
    public static RemoteActionRequestMessage getRequestMessage() {
        return requestMessage.get();
    }

    /** Headers added to the response of the current action, or null outside a remote action. */
    public static UpnpHeaders getExtraResponseHeaders() {
        return extraResponseHeaders.get();
    }

    /** Makes this thread answer the given request (used to carry it over to another thread). */
    public static void setRequest(RemoteActionRequestMessage message, UpnpHeaders headers) {
        requestMessage.set(message);
        extraResponseHeaders.set(headers);
    }

    /** Ends a long action early once the client has closed its connection. */
    public static void throwIfRequestCancelled() {
        RemoteActionRequestMessage message = getRequestMessage();
        Connection connection = message != null ? message.getConnection() : null;
        if (connection != null && !connection.isOpen()) {
            throw new CancellationException("client closed the connection of " + message.getAction().getName());
        }
    }

    public static String getRequestUserAgent() {
        RemoteActionRequestMessage message = getRequestMessage();
        return message != null ? new RemoteClientInfo(message).getRequestUserAgent() : null;
    }

    /** The action was requested by another device (not by a control point on this one). */
    public static boolean isRemoteRequest() {
        return getRequestMessage() != null && !isSameDeviceRequest();
    }

    /** The client runs on this device. */
    public static boolean isSameDeviceRequest() {
        InetAddress address = getRemoteAddress();
        if (address == null) {
            return false;
        }
        try {
            return address.isLoopbackAddress() || NetworkInterface.getByInetAddress(address) != null;
        } catch (SocketException e) {
            return false;
        }
    }

    /** The client is this app, running on another device. */
    public static boolean isAppClientRequest() {
        String userAgent = getRequestUserAgent();
        return userAgent != null && RequestInfo.isAndroidBubbleUPnPRequest(userAgent);
    }

    public static boolean isPS3Request() {
        RemoteActionRequestMessage message = getRequestMessage();
        return message != null && new RemoteClientInfo(message).isPS3Request();
    }

    public static boolean isPS4Request() {
        String userAgent = getRequestUserAgent();
        return userAgent != null && userAgent.toLowerCase(Locale.ROOT).contains("playstation 4");
    }

    public static boolean isWMPRequest() {
        RemoteActionRequestMessage message = getRequestMessage();
        return message != null && new RemoteClientInfo(message).isWMPRequest();
    }

    public static boolean isXbox360Request() {
        RemoteActionRequestMessage message = getRequestMessage();
        return message != null && new RemoteClientInfo(message).isXbox360Request();
    }

    private static InetAddress getRemoteAddress() {
        RemoteActionRequestMessage message = getRequestMessage();
        Connection connection = message != null ? message.getConnection() : null;
        return connection != null ? connection.getRemoteAddress() : null;
    }
}
