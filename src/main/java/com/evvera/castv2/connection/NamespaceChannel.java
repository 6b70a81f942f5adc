/*
 * Gives one sender, receiver and namespace triple its own view of a shared CastClient. It filters
 * the client's "message" events down to those from its receiver on its namespace, decodes their
 * JSON and re-posts them as "message" with a broadcast flag. send encodes the data and hands it to
 * the client with the same addressing. close posts "close", which detaches the filter from the
 * client.
 */
package com.evvera.castv2.connection;

import java.util.Map;

import com.evvera.castv2.utils.FourArgCallback;
import com.evvera.castv2.utils.VoidCallback;

import app.events.Events.Listener;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

public class NamespaceChannel extends app.events.EventBus {
    CastClient connection;
    String sourceId;
    String destinationId;
    String namespace;
    Gson gson = new Gson();

    public NamespaceChannel(CastClient connection, String sourceId,
                            String destinationId, String namespace) {
        this.connection = connection;
        this.sourceId = sourceId;
        this.destinationId = destinationId;
        this.namespace = namespace;

        final Listener listener = new FourArgCallback<String, String, String, Object>() {
            @Override
            public void accept(String sourceId, String destinationId, String namespace, Object data) {
                // Incoming addressing is the mirror of outgoing: the message's source must be this
                // channel's destination, and it must be addressed to this channel's source id or
                // to "*". A message from the receiver to "*" on the same namespace passes and is
                // flagged as a broadcast.
                if (!NamespaceChannel.this.destinationId.equals(sourceId))
                    return;
                if (!NamespaceChannel.this.sourceId.equals(destinationId)
                        && !"*".equals(destinationId))
                    return;
                if (!NamespaceChannel.this.namespace.equals(namespace))
                    return;
                NamespaceChannel.this.post("message", decodeData(data), "*".equals(destinationId));
            }
        };

        VoidCallback onClose = new VoidCallback() {
            @Override
            public void run() {
                NamespaceChannel.this.connection.unsubscribe("message", listener);
            }
        };

        connection.subscribe("message", listener);
        subscribeDeferred("close", onClose);
    }

    public void close() {
        post("close", null);
    }

    /**
     * Only text payloads are accepted; a binary payload, which arrives as a ByteString, throws.
     * JSON objects become a LinkedTreeMap with numbers as Double, which is why callers cast ids to
     * Double.
     */
    public Object decodeData(Object data) {
        if (!(data instanceof String))
            throw new RuntimeException(
                    "Unsupported channel data type: " + data.getClass());
        return gson.fromJson((String) data, LinkedTreeMap.class);
    }

    /**
     * Maps are serialized to JSON. Strings, such as the prebuilt commands in ConnectChannel, and
     * byte arrays pass through unchanged, and CastClient picks the payload type from them.
     */
    public Object encodeData(Object data) {
        if (data instanceof Map)
            return gson.toJson(data);

        return data;
    }

    public void send(Object data) {
        connection.sendMessage(sourceId, destinationId, namespace, encodeData(data));
    }
}
