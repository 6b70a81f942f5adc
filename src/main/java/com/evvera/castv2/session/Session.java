/*
 * Event bus base for a cast session. It holds the client, sender id and transport id, and builds
 * channels addressed with them.
 */
package com.evvera.castv2.session;

import app.events.EventBus;
import com.evvera.castv2.channel.BaseChannel;
import com.evvera.castv2.connection.CastClient;

import java.lang.reflect.InvocationTargetException;

public class Session extends EventBus {
	CastClient connection;
	String senderId;
	String transportId;

	public Session(CastClient connection, String senderId, String transportId) {
		this.connection = connection;
		this.senderId = senderId;
		this.transportId = transportId;
	}

	public void close() {
		connection = null;
		senderId = null;
		transportId = null;
	}
	
	protected <T extends BaseChannel> T createChannel(Class<T> channelClass) {
		try {
			// Channel classes need a (CastClient, String, String) constructor, and reflection
			// failures are rethrown as unchecked RuntimeExceptions. After close(), the nulled
			// fields are what get passed.
			return channelClass.getDeclaredConstructor(CastClient.class, String.class, String.class).newInstance(connection, senderId, transportId);
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
			throw new RuntimeException(e);
		}
	}
}
