package com.evvera.castv2.connection;

import java.util.Map;

import com.evvera.castv2.utils.FourArgCallback;
import com.evvera.castv2.utils.VoidCallback;

import app.events.Events.Listener;
import k.n.f.f;
import k.n.f.y.h_2;

public class NamespaceChannel extends app.events.EventBus {
    CastClient connection;
    String sourceId;
    String destinationId;
    String namespace;
    f gson = new f();

    public NamespaceChannel(CastClient connection, String sourceId,
                            String destinationId, String namespace) {
        this.connection = connection;
        this.sourceId = sourceId;
        this.destinationId = destinationId;
        this.namespace = namespace;

        final Listener listener = new FourArgCallback<String, String, String, Object>() {
            @Override
            public void accept(String sourceId, String destinationId, String namespace, Object data) {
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

    public Object decodeData(Object data) {
        if (!(data instanceof String))
            throw new RuntimeException(
                    "Unsupported channel data type: " + data.getClass());
        return gson.i((String) data, h_2.class);
    }

    public Object encodeData(Object data) {
        if (data instanceof Map)
            return gson.r(data);

        return data;
    }

    public void send(Object data) {
        connection.sendMessage(sourceId, destinationId, namespace, encodeData(data));
    }
}
