/*
 * Opens a CastClient to a CastDevice on loopback and subscribes to its message and close events.
 * It sends a heartbeat PING and expects a PONG back with source and destination swapped, then has
 * the device drop the link and waits for the close event. Both events complete futures that are
 * awaited for at most ten seconds.
 */
package com.evvera.castv2.connection;

import static org.junit.Assert.assertEquals;

import castdevice.CastDevice;
import com.evvera.castv2.utils.FourArgCallback;
import com.evvera.castv2.utils.VoidCallback;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** CastClient's framing: a message written, the device's answer read back whole; a dropped link closes the client. */
public class CastClientTest {

    @Test
    public void messageRoundTripsAndADroppedLinkClosesTheClient() throws Exception {
        CastDevice device = new CastDevice();
        int port = device.start();
        CastClient client = new CastClient();
        client.connect("127.0.0.1", port);
        CompletableFuture<String> answer = new CompletableFuture<>();
        // Both subscriptions are made before anything is sent, so neither the answer nor the close
        // event can be missed; the message handler joins its four arguments with spaces for a
        // single string comparison.
        client.subscribe("message", new FourArgCallback<String, String, String, Object>() {
            @Override
            protected void accept(String source, String destination, String namespace, Object data) {
                answer.complete(source + " " + destination + " " + namespace + " " + data);
            }
        });
        CompletableFuture<Void> closed = new CompletableFuture<>();
        client.subscribe("close", new VoidCallback() {
            @Override
            protected void run() {
                closed.complete(null);
            }
        });

        client.sendMessage("sender-0", "receiver-0", "urn:x-cast:com.google.cast.tp.heartbeat", "{\"type\":\"PING\"}");
        assertEquals("receiver-0 sender-0 urn:x-cast:com.google.cast.tp.heartbeat {\"type\":\"PONG\"}", answer.get(10, TimeUnit.SECONDS));
        // The device also keeps what it received per namespace, as entries read by key, so the
        // PING must have reached it intact.
        assertEquals("PING", device.received("urn:x-cast:com.google.cast.tp.heartbeat").get(0).get("type"));

        device.dropConnections();
        // Waiting on this future fails with a timeout unless the client raises close after the
        // link drops.
        closed.get(10, TimeUnit.SECONDS);
        device.stop();
    }
}
