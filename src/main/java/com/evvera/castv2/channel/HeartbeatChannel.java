/*
 * Answers the heartbeat namespace: every PING arriving on it is answered immediately with a PONG,
 * and the listener is removed once the channel posts "close". Nothing here sends a PING of its own
 * or watches for missing replies.
 */
package com.evvera.castv2.channel;

import java.util.Map;
import java.util.logging.Logger;

import com.evvera.castv2.connection.CastClient;
import com.evvera.castv2.utils.TwoArgCallback;
import com.evvera.castv2.utils.VoidCallback;

import app.events.Events.Listener;

public class HeartbeatChannel extends BaseChannel {
    static {
        Logger.getLogger(HeartbeatChannel.class.getName());
    }

    public HeartbeatChannel(CastClient connection)
    {
        super(connection, "Tr@n$p0rt-0", "Tr@n$p0rt-0", "urn:x-cast:com.google.cast.tp.heartbeat");

        final Listener listener = new TwoArgCallback<Map, Boolean>() {
            @Override
            protected void accept(Map data, Boolean broadcast) {
                // Any message whose type is not PING, including an incoming PONG, is ignored.
                if ("PING".equals(data.get("type")))
                    send("{\"type\":\"PONG\"}");
            }
        };

        VoidCallback onClose = new VoidCallback() {
            @Override
            protected void run() {
                HeartbeatChannel.this.unsubscribe("message", listener);
            }
        };

        subscribe("message", listener);
        subscribeDeferred("close", onClose);
    }
}
