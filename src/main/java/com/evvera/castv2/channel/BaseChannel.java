/*
 * Wraps one namespace channel opened on a CastClient and re-posts its traffic on this bus. Each
 * decoded message becomes a "message" event carrying the data and a broadcast flag. When the
 * underlying channel closes, this bus posts "close", which subclasses use to drop their own
 * listeners.
 */
package com.evvera.castv2.channel;

import com.evvera.castv2.connection.CastClient;
import com.evvera.castv2.connection.NamespaceChannel;
import com.evvera.castv2.utils.TwoArgCallback;
import com.evvera.castv2.utils.VoidCallback;

import app.events.Events.Listener;

public class BaseChannel extends app.events.EventBus
{
	NamespaceChannel namespaceChannel;
	
	public BaseChannel(CastClient connection, String sender_id, String receiver_id, String namespace)
	{
		Listener onMessage = new TwoArgCallback<Object, Boolean>() {
			@Override
			protected void accept(Object data, Boolean broadcast) {
                BaseChannel.this.post("message", data, broadcast);
			}
        };

        // Reads namespaceChannel when it runs rather than when it is created, so the field is
        // already set even though this callback is built before openChannel is called.
        VoidCallback onClose = new VoidCallback() {
            @Override
            protected void run() {
                namespaceChannel.close();
                BaseChannel.this.post("close", null);
            }
        };

		namespaceChannel = connection.openChannel(sender_id, receiver_id, namespace);
		namespaceChannel.subscribe("message", onMessage);
		namespaceChannel.subscribeDeferred("close", onClose);
	}
	
	/**
	 * Only posts "close" on the underlying channel. That event detaches it from the client and,
	 * through onClose above, posts this channel's own "close".
	 */
	public void close()
	{
        namespaceChannel.close();
	}
	
	public void send(Object data) 
    {
        namespaceChannel.send(data);
    }

}
