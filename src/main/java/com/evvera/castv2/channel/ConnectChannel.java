/*
 * Drives the connection namespace. connect and disconnect send fixed JSON commands, and a CLOSE
 * message arriving from the peer is turned into a "disconnect" event on this bus. The listener is
 * removed when the channel closes.
 */
package com.evvera.castv2.channel;

import java.util.Map;

import com.evvera.castv2.connection.CastClient;
import com.evvera.castv2.utils.TwoArgCallback;
import com.evvera.castv2.utils.VoidCallback;

import app.events.Events.Listener;

public class ConnectChannel extends BaseChannel {
	public ConnectChannel(CastClient connection, String sender_id, String receiver_id)
	{
		super(connection, sender_id, receiver_id, "urn:x-cast:com.google.cast.tp.connection");

		final Listener listener = new TwoArgCallback<Map, Boolean>() {
			@Override
			protected void accept(Map data, Boolean broadcast) {
                // Only the type field is inspected; any other message on this namespace is
                // ignored.
                if ("CLOSE".equals(data.get("type")))
                    ConnectChannel.this.post("disconnect", null);
			}
        };

        VoidCallback onClose = new VoidCallback() {
            @Override
            protected void run() {
                ConnectChannel.this.unsubscribe("message", listener);
            }
        };

		subscribe("message", listener);
		subscribeDeferred("close", onClose);
	}
	
	public void connect()
	{
        // Sent as a String, which NamespaceChannel passes through without encoding, so the text
        // goes out exactly as written.
        send("{\"type\":\"CONNECT\"}");
	}
	
	public void disconnect()
	{
        send("{\"type\":\"CLOSE\"}");
	}
}
